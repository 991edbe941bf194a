// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

public class UsersShowMultipleRequest {

    private java.util.List<String> userIds;

    public static UsersShowMultipleRequestBuilder builder() {
        return new UsersShowMultipleRequestBuilder();
    }

    public static final class UsersShowMultipleRequestBuilder {

        private final UsersShowMultipleRequest request = new UsersShowMultipleRequest();

        public UsersShowMultipleRequestBuilder userIds(java.util.List<String> userIds) {
            request.userIds = userIds;
            return this;
        }

        public UsersShowMultipleRequest build() {
            return request;
        }
    }
}
