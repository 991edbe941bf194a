// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.request;

/**
 * build returns one shared instance; listId is stored unchecked.
 */
public class UsersListsShowRequest {

    private String listId;

    public static UsersListsShowRequestBuilder builder() {
        return new UsersListsShowRequestBuilder();
    }

    public static final class UsersListsShowRequestBuilder {

        private final UsersListsShowRequest request = new UsersListsShowRequest();

        public UsersListsShowRequestBuilder listId(String listId) {
            request.listId = listId;
            return this;
        }

        public UsersListsShowRequest build() {
            return request;
        }
    }
}
