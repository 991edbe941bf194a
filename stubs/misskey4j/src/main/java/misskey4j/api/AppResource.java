// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.CreateAppRequest;
import misskey4j.api.response.CreateAppResponse;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class AppResource extends AbstractResourceImpl {

    public AppResource(String host, String i) {
        super(host, i);
    }

    public Response<CreateAppResponse> createApp(CreateAppRequest request) {
        return post("app/create", request, CreateAppResponse.class);
    }
}
