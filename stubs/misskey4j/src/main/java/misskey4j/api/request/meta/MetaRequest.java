// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.meta;

/**
 * build returns one shared instance; detail may stay null.
 */
public class MetaRequest {

    private Boolean detail;

    public static MetaRequestBuilder builder() {
        return new MetaRequestBuilder();
    }

    public static final class MetaRequestBuilder {

        private final MetaRequest request = new MetaRequest();

        public MetaRequestBuilder detail(Boolean detail) {
            request.detail = detail;
            return this;
        }

        public MetaRequest build() {
            return request;
        }
    }
}
