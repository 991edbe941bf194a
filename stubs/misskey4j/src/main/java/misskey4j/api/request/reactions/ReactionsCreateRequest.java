// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.reactions;

public class ReactionsCreateRequest {

    private String noteId;
    private String reaction;

    public static ReactionsCreateRequestBuilder builder() {
        return new ReactionsCreateRequestBuilder();
    }

    public static final class ReactionsCreateRequestBuilder {

        private final ReactionsCreateRequest request = new ReactionsCreateRequest();

        public ReactionsCreateRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public ReactionsCreateRequestBuilder reaction(String reaction) {
            request.reaction = reaction;
            return this;
        }

        public ReactionsCreateRequest build() {
            return request;
        }
    }
}
