// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.favorites.FavoritesCreateRequest;
import misskey4j.api.request.favorites.FavoritesDeleteRequest;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class FavoritesResource extends AbstractResourceImpl {

    public FavoritesResource(String host, String i) {
        super(host, i);
    }

    public Response<Void> create(FavoritesCreateRequest request) {
        return post("notes/favorites/create", request, Void.class);
    }

    public Response<Void> delete(FavoritesDeleteRequest request) {
        return post("notes/favorites/delete", request, Void.class);
    }
}
