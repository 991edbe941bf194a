// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

public class ChannelsMyFavoritesRequest {

    public static ChannelsMyFavoritesRequestBuilder builder() {
        return new ChannelsMyFavoritesRequestBuilder();
    }

    public static final class ChannelsMyFavoritesRequestBuilder {

        private final ChannelsMyFavoritesRequest request = new ChannelsMyFavoritesRequest();

        public ChannelsMyFavoritesRequest build() {
            return request;
        }
    }
}
