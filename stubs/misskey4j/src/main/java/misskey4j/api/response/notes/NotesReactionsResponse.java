// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.notes;

import misskey4j.entity.User;

public class NotesReactionsResponse {

    private User user;
    private String type;

    public User getUser() {
        return user;
    }

    public String getType() {
        return type;
    }
}
