// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * build returns one shared instance, and limit may stay null.
 */
public class ChannelsOwnedRequest {

    private Long limit;

    public static ChannelsOwnedRequestBuilder builder() {
        return new ChannelsOwnedRequestBuilder();
    }

    public static final class ChannelsOwnedRequestBuilder {

        private final ChannelsOwnedRequest request = new ChannelsOwnedRequest();

        public ChannelsOwnedRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public ChannelsOwnedRequest build() {
            return request;
        }
    }
}
