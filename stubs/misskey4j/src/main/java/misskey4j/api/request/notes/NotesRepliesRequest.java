// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

public class NotesRepliesRequest {

    private String noteId;
    private Long limit;

    public static NotesRepliesRequestBuilder builder() {
        return new NotesRepliesRequestBuilder();
    }

    public static final class NotesRepliesRequestBuilder {

        private final NotesRepliesRequest request = new NotesRepliesRequest();

        public NotesRepliesRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NotesRepliesRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public NotesRepliesRequest build() {
            return request;
        }
    }
}
