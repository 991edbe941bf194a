// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.favorites;

/**
 * build returns one shared instance; noteId is stored unchecked.
 */
public class FavoritesDeleteRequest {

    private String noteId;

    public static FavoritesDeleteRequestBuilder builder() {
        return new FavoritesDeleteRequestBuilder();
    }

    public static final class FavoritesDeleteRequestBuilder {

        private final FavoritesDeleteRequest request = new FavoritesDeleteRequest();

        public FavoritesDeleteRequestBuilder noteId(String noteId) {
            request.noteId = noteId;
            return this;
        }

        public FavoritesDeleteRequest build() {
            return request;
        }
    }
}
