// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.meta;

public class GetOnlineUsersCountResponse {

    private Long count;

    public Long getCount() {
        return count;
    }
}
