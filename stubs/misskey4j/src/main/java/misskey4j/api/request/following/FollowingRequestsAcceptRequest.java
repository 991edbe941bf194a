// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.following;

/**
 * build returns one shared instance; userId is stored unchecked.
 */
public class FollowingRequestsAcceptRequest {

    private String userId;

    public static FollowingRequestsAcceptRequestBuilder builder() {
        return new FollowingRequestsAcceptRequestBuilder();
    }

    public static final class FollowingRequestsAcceptRequestBuilder {

        private final FollowingRequestsAcceptRequest request = new FollowingRequestsAcceptRequest();

        public FollowingRequestsAcceptRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public FollowingRequestsAcceptRequest build() {
            return request;
        }
    }
}
