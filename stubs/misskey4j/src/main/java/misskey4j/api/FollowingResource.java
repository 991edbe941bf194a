// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.following.FollowingCreateRequest;
import misskey4j.api.request.following.FollowingDeleteRequest;
import misskey4j.api.request.following.FollowingRequestsAcceptRequest;
import misskey4j.api.request.following.FollowingRequestsListRequest;
import misskey4j.api.request.following.FollowingRequestsRejectRequest;
import misskey4j.entity.Following;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class FollowingResource extends AbstractResourceImpl {

    public FollowingResource(String host, String i) {
        super(host, i);
    }

    public Response<Void> create(FollowingCreateRequest request) {
        return post("following/create", request, Void.class);
    }

    public Response<Void> delete(FollowingDeleteRequest request) {
        return post("following/delete", request, Void.class);
    }

    public Response<Void> acceptRequest(FollowingRequestsAcceptRequest request) {
        return post("following/requests/accept", request, Void.class);
    }

    public Response<Void> rejectRequest(FollowingRequestsRejectRequest request) {
        return post("following/requests/reject", request, Void.class);
    }

    public Response<Following[]> requestsList(FollowingRequestsListRequest request) {
        return post("following/requests/list", request, Following[].class);
    }
}
