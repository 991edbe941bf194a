// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.blocks;

/**
 * build returns one shared instance; userId is stored unchecked.
 */
public class BlocksDeleteRequest {

    private String userId;

    public static BlocksDeleteRequestBuilder builder() {
        return new BlocksDeleteRequestBuilder();
    }

    public static final class BlocksDeleteRequestBuilder {

        private final BlocksDeleteRequest request = new BlocksDeleteRequest();

        public BlocksDeleteRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public BlocksDeleteRequest build() {
            return request;
        }
    }
}
