// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * build returns the builder's single instance; uri is unchecked.
 */
public class ApShowRequest {

    private String uri;

    public static ApShowRequestBuilder builder() {
        return new ApShowRequestBuilder();
    }

    public static final class ApShowRequestBuilder {

        private final ApShowRequest request = new ApShowRequest();

        public ApShowRequestBuilder uri(String uri) {
            request.uri = uri;
            return this;
        }

        public ApShowRequest build() {
            return request;
        }
    }
}
