// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.notes;

import misskey4j.entity.Note;

public class NotesCreateResponse {

    private Note createdNote;

    public Note getCreatedNote() {
        return createdNote;
    }
}
