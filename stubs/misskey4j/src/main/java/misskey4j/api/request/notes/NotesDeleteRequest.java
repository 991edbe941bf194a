// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

public class NotesDeleteRequest {

    private String noteId;

    public static NotesDeleteRequestBuilder builder() {
        return new NotesDeleteRequestBuilder();
    }

    public static final class NotesDeleteRequestBuilder {

        private final NotesDeleteRequest request = new NotesDeleteRequest();

        public NotesDeleteRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NotesDeleteRequest build() {
            return request;
        }
    }
}
