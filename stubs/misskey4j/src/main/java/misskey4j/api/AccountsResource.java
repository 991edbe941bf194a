// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.i.IFavoritesRequest;
import misskey4j.api.request.i.INotificationsRequest;
import misskey4j.api.request.i.IPinRequest;
import misskey4j.api.request.i.IRequest;
import misskey4j.api.request.i.IUnpinRequest;
import misskey4j.api.request.i.IUpdateRequest;
import misskey4j.api.response.i.IFavoritesResponse;
import misskey4j.entity.Notification;
import misskey4j.entity.User;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class AccountsResource extends AbstractResourceImpl {

    public AccountsResource(String host, String i) {
        super(host, i);
    }

    public Response<User> i(IRequest request) {
        return post("i", request, User.class);
    }

    public Response<IFavoritesResponse[]> iFavorites(IFavoritesRequest request) {
        return post("i/favorites", request, IFavoritesResponse[].class);
    }

    public Response<Notification[]> iNotifications(INotificationsRequest request) {
        return post("i/notifications", request, Notification[].class);
    }

    public Response<User> iUpdate(IUpdateRequest request) {
        return post("i/update", request, User.class);
    }

    public Response<User> pinNote(IPinRequest request) {
        return post("i/pin", request, User.class);
    }

    public Response<User> unpinNote(IUnpinRequest request) {
        return post("i/unpin", request, User.class);
    }
}
