// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.notes;

/**
 * build returns one shared instance; noteId and limit are stored unchecked.
 */
public class NotesConversationRequest {

    private String noteId;
    private Long limit;

    public static NotesConversationRequestBuilder builder() {
        return new NotesConversationRequestBuilder();
    }

    public static final class NotesConversationRequestBuilder {

        private final NotesConversationRequest request = new NotesConversationRequest();

        public NotesConversationRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public NotesConversationRequestBuilder limit(Long limit) {
            request.limit = limit;
            return this;
        }

        public NotesConversationRequest build() {
            return request;
        }
    }
}
