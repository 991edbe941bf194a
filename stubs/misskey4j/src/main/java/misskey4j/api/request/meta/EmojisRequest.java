// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.meta;

public class EmojisRequest {

    public static EmojisRequestBuilder builder() {
        return new EmojisRequestBuilder();
    }

    public static final class EmojisRequestBuilder {

        private final EmojisRequest request = new EmojisRequest();

        public EmojisRequest build() {
            return request;
        }
    }
}
