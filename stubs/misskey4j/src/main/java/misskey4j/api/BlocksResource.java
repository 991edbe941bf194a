// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.blocks.BlocksCreateRequest;
import misskey4j.api.request.blocks.BlocksDeleteRequest;
import misskey4j.api.request.blocks.BlocksListRequest;
import misskey4j.entity.Blocking;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class BlocksResource extends AbstractResourceImpl {

    public BlocksResource(String host, String i) {
        super(host, i);
    }

    public Response<Void> create(BlocksCreateRequest request) {
        return post("blocking/create", request, Void.class);
    }

    public Response<Void> delete(BlocksDeleteRequest request) {
        return post("blocking/delete", request, Void.class);
    }

    public Response<Blocking[]> list(BlocksListRequest request) {
        return post("blocking/list", request, Blocking[].class);
    }
}
