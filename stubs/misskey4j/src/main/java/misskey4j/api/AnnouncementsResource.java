// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.AnnouncementsRequest;
import misskey4j.entity.Announcements;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class AnnouncementsResource extends AbstractResourceImpl {

    public AnnouncementsResource(String host, String i) {
        super(host, i);
    }

    public Response<Announcements[]> announcements(AnnouncementsRequest request) {
        return post("announcements", request, Announcements[].class);
    }
}
