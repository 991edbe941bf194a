// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.i;

/**
 * build returns one shared instance; noteId is unchecked.
 */
public class IUnpinRequest {

    private String noteId;

    public static IUnpinRequestBuilder builder() {
        return new IUnpinRequestBuilder();
    }

    public static final class IUnpinRequestBuilder {

        private final IUnpinRequest request = new IUnpinRequest();

        public IUnpinRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public IUnpinRequest build() {
            return request;
        }
    }
}
