// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response;

import misskey4j.entity.User;

public class UserKeyAuthSessionResponse {

    private String accessToken;
    private User user;

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }
}
