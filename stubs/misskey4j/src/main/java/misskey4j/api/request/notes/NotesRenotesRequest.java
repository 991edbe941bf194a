// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

public class NotesRenotesRequest {

    private String noteId;
    private Long limit;

    public static NotesRenotesRequestBuilder builder() {
        return new NotesRenotesRequestBuilder();
    }

    public static final class NotesRenotesRequestBuilder {

        private final NotesRenotesRequest request = new NotesRenotesRequest();

        public NotesRenotesRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NotesRenotesRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public NotesRenotesRequest build() {
            return request;
        }
    }
}
