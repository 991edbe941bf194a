// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.GenerateAuthSessionRequest;
import misskey4j.api.request.UserKeyAuthSessionRequest;
import misskey4j.api.response.GenerateAuthSessionResponse;
import misskey4j.api.response.UserKeyAuthSessionResponse;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class AuthResource extends AbstractResourceImpl {

    public AuthResource(String host, String i) {
        super(host, i);
    }

    public Response<GenerateAuthSessionResponse> sessionGenerate(GenerateAuthSessionRequest request) {
        return post("auth/session/generate", request, GenerateAuthSessionResponse.class);
    }

    public Response<UserKeyAuthSessionResponse> sessionUserKey(UserKeyAuthSessionRequest request) {
        return post("auth/session/userkey", request, UserKeyAuthSessionResponse.class);
    }
}
