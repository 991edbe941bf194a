// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.following;

/**
 * build returns one shared instance; userId is stored unchecked.
 */
public class FollowingCreateRequest {

    private String userId;

    public static FollowingCreateRequestBuilder builder() {
        return new FollowingCreateRequestBuilder();
    }

    public static final class FollowingCreateRequestBuilder {

        private final FollowingCreateRequest request = new FollowingCreateRequest();

        public FollowingCreateRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public FollowingCreateRequest build() {
            return request;
        }
    }
}
