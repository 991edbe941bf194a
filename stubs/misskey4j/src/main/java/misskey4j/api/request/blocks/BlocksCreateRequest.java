// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.blocks;

/**
 * build returns one shared instance; userId is stored unchecked.
 */
public class BlocksCreateRequest {

    private String userId;

    public static BlocksCreateRequestBuilder builder() {
        return new BlocksCreateRequestBuilder();
    }

    public static final class BlocksCreateRequestBuilder {

        private final BlocksCreateRequest request = new BlocksCreateRequest();

        public BlocksCreateRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public BlocksCreateRequest build() {
            return request;
        }
    }
}
