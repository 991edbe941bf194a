// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

public class NotesReactionsRequest {

    private String noteId;
    private Long limit;

    public static NotesReactionsRequestBuilder builder() {
        return new NotesReactionsRequestBuilder();
    }

    public static final class NotesReactionsRequestBuilder {

        private final NotesReactionsRequest request = new NotesReactionsRequest();

        public NotesReactionsRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NotesReactionsRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public NotesReactionsRequest build() {
            return request;
        }
    }
}
