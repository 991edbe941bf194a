// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * build returns one shared instance; appSecret is stored unchecked.
 */
public class GenerateAuthSessionRequest {

    private String appSecret;

    public static GenerateAuthSessionRequestBuilder builder() {
        return new GenerateAuthSessionRequestBuilder();
    }

    public static final class GenerateAuthSessionRequestBuilder {

        private final GenerateAuthSessionRequest request = new GenerateAuthSessionRequest();

        public GenerateAuthSessionRequestBuilder appSecret(String appSecret) {
            request.appSecret = appSecret;
            return this;
        }

        public GenerateAuthSessionRequest build() {
            return request;
        }
    }
}
