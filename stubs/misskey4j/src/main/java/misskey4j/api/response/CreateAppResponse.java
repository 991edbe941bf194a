// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response;

public class CreateAppResponse {

    private String secret;

    public String getSecret() {
        return secret;
    }
}
