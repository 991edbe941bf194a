// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

public class UsersRelationRequest {

    private java.util.List<String> userId;

    public static UsersRelationRequestBuilder builder() {
        return new UsersRelationRequestBuilder();
    }

    public static final class UsersRelationRequestBuilder {

        private final UsersRelationRequest request = new UsersRelationRequest();

        public UsersRelationRequestBuilder userId(java.util.List<String> userId) {
            request.userId = userId;
            return this;
        }

        public UsersRelationRequest build() {
            return request;
        }
    }
}
