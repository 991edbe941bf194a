// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.users;

import misskey4j.entity.User;

public class UsersShowResponse extends User {
}
