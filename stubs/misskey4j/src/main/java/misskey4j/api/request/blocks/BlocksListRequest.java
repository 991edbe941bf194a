// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.blocks;

import misskey4j.api.request.protocol.PagingBuilder;

/**
 * Paging values go into one instance that build returns; none is checked or readable afterward.
 */
public class BlocksListRequest {

    private Long limit;
    private String sinceId;
    private String untilId;

    public static BlocksListRequestBuilder builder() {
        return new BlocksListRequestBuilder();
    }

    public static final class BlocksListRequestBuilder implements PagingBuilder<BlocksListRequestBuilder> {

        private final BlocksListRequest request = new BlocksListRequest();

        @Override
        public BlocksListRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        @Override
        public BlocksListRequestBuilder sinceId(String sinceId) {
            request.sinceId = sinceId;
            return this;
        }

        @Override
        public BlocksListRequestBuilder untilId(String untilId) {
            request.untilId = untilId;
            return this;
        }

        public BlocksListRequest build() {
            return request;
        }
    }
}
