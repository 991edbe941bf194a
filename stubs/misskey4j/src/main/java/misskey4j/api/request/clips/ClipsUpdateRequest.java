// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.clips;

/**
 * Setters fill one instance that build returns; unset fields stay null and nothing is checked.
 */
public class ClipsUpdateRequest {

    private String clipId;
    private String name;
    private Boolean isPublic;
    private String description;

    public static ClipsUpdateRequestBuilder builder() {
        return new ClipsUpdateRequestBuilder();
    }

    public static final class ClipsUpdateRequestBuilder {

        private final ClipsUpdateRequest request = new ClipsUpdateRequest();

        public ClipsUpdateRequestBuilder clipId(String clipId) {
            request.clipId = clipId;
            return this;
        }

        public ClipsUpdateRequestBuilder name(String name) {
            request.name = name;
            return this;
        }

        public ClipsUpdateRequestBuilder isPublic(Boolean isPublic) {
            request.isPublic = isPublic;
            return this;
        }

        public ClipsUpdateRequestBuilder description(String description) {
            request.description = description;
            return this;
        }

        public ClipsUpdateRequest build() {
            return request;
        }
    }
}
