// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.ApShowRequest;
import misskey4j.api.response.ApShowResponse;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class ApResource extends AbstractResourceImpl {

    public ApResource(String host, String i) {
        super(host, i);
    }

    public Response<ApShowResponse> show(ApShowRequest request) {
        return post("ap/show", request, ApShowResponse.class);
    }
}
