// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.UsersListsListRequest;
import misskey4j.api.request.UsersListsShowRequest;
import misskey4j.api.response.UsersListsShowResponse;
import misskey4j.entity.List;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class ListsResource extends AbstractResourceImpl {

    public ListsResource(String host, String i) {
        super(host, i);
    }

    public Response<List> create(String name) {
        return post("users/lists/create", params("name", name), List.class);
    }

    public Response<List> update(String listId, String name) {
        return post("users/lists/update", params("listId", listId, "name", name), List.class);
    }

    public Response<Void> delete(String listId) {
        return post("users/lists/delete", params("listId", listId), Void.class);
    }

    public Response<List[]> list(UsersListsListRequest request) {
        return post("users/lists/list", request, List[].class);
    }

    public Response<UsersListsShowResponse> show(UsersListsShowRequest request) {
        return post("users/lists/show", request, UsersListsShowResponse.class);
    }

    public Response<Void> push(String listId, String userId) {
        return post("users/lists/push", params("listId", listId, "userId", userId), Void.class);
    }

    public Response<Void> pull(String listId, String userId) {
        return post("users/lists/pull", params("listId", listId, "userId", userId), Void.class);
    }
}
