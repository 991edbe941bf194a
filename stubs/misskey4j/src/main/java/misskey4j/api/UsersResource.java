// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.users.UsersFollowersRequest;
import misskey4j.api.request.users.UsersFollowingsRequest;
import misskey4j.api.request.users.UsersReactionsRequest;
import misskey4j.api.request.users.UsersRecommendationRequest;
import misskey4j.api.request.users.UsersRelationRequest;
import misskey4j.api.request.users.UsersSearchRequest;
import misskey4j.api.request.users.UsersShowMultipleRequest;
import misskey4j.api.request.users.UsersShowSingleRequest;
import misskey4j.api.response.notes.UsersReactionsResponse;
import misskey4j.api.response.users.UsersShowResponse;
import misskey4j.entity.Following;
import misskey4j.entity.Relation;
import misskey4j.entity.User;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class UsersResource extends AbstractResourceImpl {

    public UsersResource(String host, String i) {
        super(host, i);
    }

    public Response<UsersShowResponse> show(UsersShowSingleRequest request) {
        return post("users/show", request, UsersShowResponse.class);
    }

    public Response<UsersShowResponse[]> show(UsersShowMultipleRequest request) {
        return post("users/show", request, UsersShowResponse[].class);
    }

    public Response<Following[]> followers(UsersFollowersRequest request) {
        return post("users/followers", request, Following[].class);
    }

    public Response<Following[]> followings(UsersFollowingsRequest request) {
        return post("users/following", request, Following[].class);
    }

    public Response<Relation[]> relation(UsersRelationRequest request) {
        return post("users/relation", request, Relation[].class);
    }

    public Response<User[]> search(UsersSearchRequest request) {
        return post("users/search", request, User[].class);
    }

    public Response<User[]> recommendation(UsersRecommendationRequest request) {
        return post("users/recommendation", request, User[].class);
    }

    public Response<UsersReactionsResponse[]> reactions(UsersReactionsRequest request) {
        return post("users/reactions", request, UsersReactionsResponse[].class);
    }
}
