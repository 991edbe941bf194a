// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.hashtags;

public class HashtagsTrendRequest {

    public static HashtagsTrendRequestBuilder builder() {
        return new HashtagsTrendRequestBuilder();
    }

    public static final class HashtagsTrendRequestBuilder {

        private final HashtagsTrendRequest request = new HashtagsTrendRequest();

        public HashtagsTrendRequest build() {
            return request;
        }
    }
}
