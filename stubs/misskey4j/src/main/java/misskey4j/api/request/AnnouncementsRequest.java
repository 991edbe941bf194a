// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

public class AnnouncementsRequest {

    public static AnnouncementsRequestBuilder builder() {
        return new AnnouncementsRequestBuilder();
    }

    public static final class AnnouncementsRequestBuilder {

        private final AnnouncementsRequest request = new AnnouncementsRequest();

        public AnnouncementsRequest build() {
            return request;
        }
    }
}
