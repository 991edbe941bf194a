// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api;

import misskey4j.api.request.hashtags.HashtagsTrendRequest;
import misskey4j.entity.Trend;
import misskey4j.entity.share.Response;
import misskey4j.internal.api.AbstractResourceImpl;

public class HashtagsResource extends AbstractResourceImpl {

    public HashtagsResource(String host, String i) {
        super(host, i);
    }

    public Response<Trend[]> trend(HashtagsTrendRequest request) {
        return post("hashtags/trend", request, Trend[].class);
    }
}
