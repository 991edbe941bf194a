// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Trend {

    private String tag;
    private Long usersCount;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(Long usersCount) {
        this.usersCount = usersCount;
    }
}
