// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.meta.EmojisRequest;
import misskey4j.api.request.meta.MetaRequest;
import misskey4j.api.response.meta.EmojisResponse;
import misskey4j.api.response.meta.GetOnlineUsersCountResponse;
import misskey4j.api.response.meta.MetaResponse;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class MetaResource extends AbstractResourceImpl {

    public MetaResource(String host, String i) {
        super(host, i);
    }

    public Response<MetaResponse> meta(MetaRequest request) {
        return post("meta", request, MetaResponse.class);
    }

    public Response<EmojisResponse> emojis(EmojisRequest request) {
        return post("emojis", request, EmojisResponse.class);
    }

    public Response<GetOnlineUsersCountResponse> getOnlineUsersCount() {
        return post("get-online-users-count", null, GetOnlineUsersCountResponse.class);
    }
}
