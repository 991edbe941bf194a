// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Channel {

    private String id;
    private String name;
    private String description;
    private String color;
    private String userId;
    private Long usersCount;
    private boolean isFollowing;
    private boolean isFavorited;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUserId() {
        return userId;
    }

    public Long getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(Long usersCount) {
        this.usersCount = usersCount;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isFavorited() {
        return isFavorited;
    }
}
