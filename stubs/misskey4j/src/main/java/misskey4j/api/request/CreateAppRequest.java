// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * The builder stores each value as given, keeping the same permission list reference, and build
 * returns that one instance.
 */
public class CreateAppRequest {

    private String name;
    private String description;
    private java.util.List<String> permission;
    private String callbackUrl;

    public static CreateAppRequestBuilder builder() {
        return new CreateAppRequestBuilder();
    }

    public static final class CreateAppRequestBuilder {

        private final CreateAppRequest request = new CreateAppRequest();

        public CreateAppRequestBuilder name(String name) {
            request.name = name;
            return this;
        }

        public CreateAppRequestBuilder description(String description) {
            request.description = description;
            return this;
        }

        public CreateAppRequestBuilder permission(java.util.List<String> permission) {
            request.permission = permission;
            return this;
        }

        public CreateAppRequestBuilder callbackUrl(String callbackUrl) {
            request.callbackUrl = callbackUrl;
            return this;
        }

        public CreateAppRequest build() {
            return request;
        }
    }
}
