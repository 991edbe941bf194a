// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.ChannelsFollowedRequest;
import misskey4j.api.request.ChannelsMyFavoritesRequest;
import misskey4j.api.request.ChannelsOwnedRequest;
import misskey4j.api.request.ChannelsTimelineRequest;
import misskey4j.entity.Channel;
import misskey4j.entity.Note;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class ChannelsResource extends AbstractResourceImpl {

    public ChannelsResource(String host, String i) {
        super(host, i);
    }

    public Response<Channel[]> followed(ChannelsFollowedRequest request) {
        return post("channels/followed", request, Channel[].class);
    }

    public Response<Channel[]> myFavorites(ChannelsMyFavoritesRequest request) {
        return post("channels/my-favorites", request, Channel[].class);
    }

    public Response<Channel[]> owned(ChannelsOwnedRequest request) {
        return post("channels/owned", request, Channel[].class);
    }

    public Response<Note[]> timeline(ChannelsTimelineRequest request) {
        return post("channels/timeline", request, Note[].class);
    }
}
