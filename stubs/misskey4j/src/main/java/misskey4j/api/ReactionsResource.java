// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.reactions.ReactionsCreateRequest;
import misskey4j.api.request.reactions.ReactionsDeleteRequest;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class ReactionsResource extends AbstractResourceImpl {

    public ReactionsResource(String host, String i) {
        super(host, i);
    }

    public Response<Void> create(ReactionsCreateRequest request) {
        return post("notes/reactions/create", request, Void.class);
    }

    public Response<Void> delete(ReactionsDeleteRequest request) {
        return post("notes/reactions/delete", request, Void.class);
    }
}
