// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

/**
 * build returns one shared instance; noteId is unchecked.
 */
public class NoteUnrenoteRequest {

    private String noteId;

    public static NoteUnrenoteRequestBuilder builder() {
        return new NoteUnrenoteRequestBuilder();
    }

    public static final class NoteUnrenoteRequestBuilder {

        private final NoteUnrenoteRequest request = new NoteUnrenoteRequest();

        public NoteUnrenoteRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NoteUnrenoteRequest build() {
            return request;
        }
    }
}
