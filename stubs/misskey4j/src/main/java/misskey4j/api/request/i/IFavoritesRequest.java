// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.i;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * Paging values go into one instance that build returns; none is checked or readable afterward.
 */
public class IFavoritesRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static IFavoritesRequestBuilder builder() {
        return new IFavoritesRequestBuilder();
    }

    public static final class IFavoritesRequestBuilder implements PagingBuilder<IFavoritesRequestBuilder> {

        private final IFavoritesRequest request = new IFavoritesRequest();

        @Override
        public IFavoritesRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public IFavoritesRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public IFavoritesRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public IFavoritesRequest build() {
            return request;
        }
    }
}
