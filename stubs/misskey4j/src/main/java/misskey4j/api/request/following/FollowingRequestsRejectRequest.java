// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.following;

/**
 * build returns one shared instance; userId is stored unchecked.
 */
public class FollowingRequestsRejectRequest {

    private String userId;

    public static FollowingRequestsRejectRequestBuilder builder() {
        return new FollowingRequestsRejectRequestBuilder();
    }

    public static final class FollowingRequestsRejectRequestBuilder {

        private final FollowingRequestsRejectRequest request = new FollowingRequestsRejectRequest();

        public FollowingRequestsRejectRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public FollowingRequestsRejectRequest build() {
            return request;
        }
    }
}
