// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Following {

    private String id;
    private User followee;
    private User follower;

    public String getId() {
        return id;
    }

    public User getFollowee() {
        return followee;
    }

    public User getFollower() {
        return follower;
    }
}
