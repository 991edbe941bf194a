// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response;

import misskey4j.entity.List;

public class UsersListsShowResponse extends List {
}
