// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * build returns one shared instance; appSecret and token are stored unchecked and cannot be read
 * back.
 */
public class UserKeyAuthSessionRequest {

    private String appSecret;
    private String token;

    public static UserKeyAuthSessionRequestBuilder builder() {
        return new UserKeyAuthSessionRequestBuilder();
    }

    public static final class UserKeyAuthSessionRequestBuilder {

        private final UserKeyAuthSessionRequest request = new UserKeyAuthSessionRequest();

        public UserKeyAuthSessionRequestBuilder appSecret(String appSecret) {
            request.appSecret = appSecret;
            return this;
        }

        public UserKeyAuthSessionRequestBuilder token(String token) {
            request.token = token;
            return this;
        }

        public UserKeyAuthSessionRequest build() {
            return request;
        }
    }
}
