// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * build returns one shared instance, and limit may stay null.
 */
public class ChannelsFollowedRequest {

    private Long limit;

    public static ChannelsFollowedRequestBuilder builder() {
        return new ChannelsFollowedRequestBuilder();
    }

    public static final class ChannelsFollowedRequestBuilder {

        private final ChannelsFollowedRequest request = new ChannelsFollowedRequest();

        public ChannelsFollowedRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public ChannelsFollowedRequest build() {
            return request;
        }
    }
}
