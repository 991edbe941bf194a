// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

import com.google.gson.annotations.SerializedName;

public class Relation {

    private String id;
    private @SerializedName("isFollowing") Boolean following;
    private @SerializedName("isFollowed") Boolean followed;
    private @SerializedName("isBlocking") Boolean blocking;
    private @SerializedName("isBlocked") Boolean blocked;

    public String getId() {
        return id;
    }

    public Boolean getFollowing() {
        return following;
    }

    public Boolean getFollowed() {
        return followed;
    }

    public Boolean getBlocking() {
        return blocking;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public boolean isFollowing() {
        return Boolean.TRUE.equals(following);
    }

    public boolean isFollowed() {
        return Boolean.TRUE.equals(followed);
    }
}
