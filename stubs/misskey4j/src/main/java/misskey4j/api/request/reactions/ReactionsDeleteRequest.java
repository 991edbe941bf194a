// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.reactions;

public class ReactionsDeleteRequest {

    private String noteId;

    public static ReactionsDeleteRequestBuilder builder() {
        return new ReactionsDeleteRequestBuilder();
    }

    public static final class ReactionsDeleteRequestBuilder {

        private final ReactionsDeleteRequest request = new ReactionsDeleteRequest();

        public ReactionsDeleteRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public ReactionsDeleteRequest build() {
            return request;
        }
    }
}
