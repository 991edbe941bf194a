// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request.users;

public class UsersShowSingleRequest {

    private String userId;
    private String username;

    public static UsersShowSingleRequestBuilder builder() {
        return new UsersShowSingleRequestBuilder();
    }

    public static final class UsersShowSingleRequestBuilder {

        private final UsersShowSingleRequest request = new UsersShowSingleRequest();

        public UsersShowSingleRequestBuilder userId(String userId) {
            request.userId = userId;
            return this;
        }

        public UsersShowSingleRequestBuilder username(String username) {
            request.username = username;
            return this;
        }

        public UsersShowSingleRequest build() {
            return request;
        }
    }
}
