// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.clips;

/**
 * build returns one shared instance; an unset isPublic or description stays null.
 */
public class ClipsCreateRequest {

    private String name;
    private Boolean isPublic;
    private String description;

    public static ClipsCreateRequestBuilder builder() {
        return new ClipsCreateRequestBuilder();
    }

    public static final class ClipsCreateRequestBuilder {

        private final ClipsCreateRequest request = new ClipsCreateRequest();

        public ClipsCreateRequestBuilder name(String name) {
            request.name = name;
            return this;
        }

        public ClipsCreateRequestBuilder isPublic(Boolean isPublic) {
            request.isPublic = isPublic;
            return this;
        }

        public ClipsCreateRequestBuilder description(String description) {
            request.description = description;
            return this;
        }

        public ClipsCreateRequest build() {
            return request;
        }
    }
}
