// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

public class UsersListsListRequest {

    public static UsersListsListRequestBuilder builder() {
        return new UsersListsListRequestBuilder();
    }

    public static final class UsersListsListRequestBuilder {

        private final UsersListsListRequest request = new UsersListsListRequest();

        public UsersListsListRequest build() {
            return request;
        }
    }
}
