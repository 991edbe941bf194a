// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.i;

import misskey4j.entity.Note;

public class IFavoritesResponse {

    private String id;
    private String createdAt;
    private Note note;

    public String getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Note getNote() {
        return note;
    }
}
