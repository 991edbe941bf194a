// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response;

public class GenerateAuthSessionResponse {

    private String url;

    public String getUrl() {
        return url;
    }
}
