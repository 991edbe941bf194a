// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.following;

/**
 * build returns one shared instance; userId is stored unchecked.
 */
public class FollowingDeleteRequest {

    private String userId;

    public static FollowingDeleteRequestBuilder builder() {
        return new FollowingDeleteRequestBuilder();
    }

    public static final class FollowingDeleteRequestBuilder {

        private final FollowingDeleteRequest request = new FollowingDeleteRequest();

        public FollowingDeleteRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public FollowingDeleteRequest build() {
            return request;
        }
    }
}
