// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

public class NotesShowRequest {

    private String noteId;

    public static NotesShowRequestBuilder builder() {
        return new NotesShowRequestBuilder();
    }

    public static final class NotesShowRequestBuilder {

        private final NotesShowRequest request = new NotesShowRequest();

        public NotesShowRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NotesShowRequest build() {
            return request;
        }
    }
}
