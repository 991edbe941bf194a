// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.i;

/**
 * build returns one shared instance; noteId is unchecked.
 */
public class IPinRequest {

    private String noteId;

    public static IPinRequestBuilder builder() {
        return new IPinRequestBuilder();
    }

    public static final class IPinRequestBuilder {

        private final IPinRequest request = new IPinRequest();

        public IPinRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public IPinRequest build() {
            return request;
        }
    }
}
