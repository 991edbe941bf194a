// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.i;

/**
 * The builder stores each value as given, keeping the same fields list reference, and build
 * returns that one instance.
 */
public class IUpdateRequest {

    private String name;
    private String description;
    private String avatarId;
    private String bannerId;
    private java.util.List<misskey4j.entity.Field> fields;

    public static IUpdateRequestBuilder builder() {
        return new IUpdateRequestBuilder();
    }

    public static final class IUpdateRequestBuilder {

        private final IUpdateRequest request = new IUpdateRequest();

        public IUpdateRequestBuilder name(String name) {
            request.name = name;
            return this;
        }

        public IUpdateRequestBuilder description(String description) {
            request.description = description;
            return this;
        }

        public IUpdateRequestBuilder avatarId(String avatarId) {
            request.avatarId = avatarId;
            return this;
        }

        public IUpdateRequestBuilder bannerId(String bannerId) {
            request.bannerId = bannerId;
            return this;
        }

        public IUpdateRequestBuilder fields(java.util.List<misskey4j.entity.Field> fields) {
            request.fields = fields;
            return this;
        }

        public IUpdateRequest build() {
            return request;
        }
    }
}
