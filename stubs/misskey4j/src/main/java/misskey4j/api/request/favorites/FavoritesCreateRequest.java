// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.favorites;

/**
 * build returns one shared instance; noteId is stored unchecked.
 */
public class FavoritesCreateRequest {

    private String noteId;

    public static FavoritesCreateRequestBuilder builder() {
        return new FavoritesCreateRequestBuilder();
    }

    public static final class FavoritesCreateRequestBuilder {

        private final FavoritesCreateRequest request = new FavoritesCreateRequest();

        public FavoritesCreateRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public FavoritesCreateRequest build() {
            return request;
        }
    }
}
