// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class User {

    private String id;
    private String username;
    private String name;
    private String host;
    private String url;
    private String avatarUrl;
    private String bannerUrl;
    private String description;
    private String createdAt;
    private java.util.List<Emoji> emojis;
    private java.util.List<Field> fields;
    private Long followersCount;
    private Long followingCount;
    private Long notesCount;
    private java.util.List<String> pinnedNoteIds;
    private java.util.List<Note> pinnedNotes;
    private java.util.List<Role> roles;
    private java.util.List<Role> badgeRoles;
    private java.util.List<AvatarDecoration> avatarDecorations;
    private Policies policies;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public String getUrl() {
        return url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public java.util.List<Emoji> getEmojis() {
        return emojis;
    }

    public java.util.List<Field> getFields() {
        return fields;
    }

    public Long getFollowersCount() {
        return followersCount;
    }

    public Long getFollowingCount() {
        return followingCount;
    }

    public Long getNotesCount() {
        return notesCount;
    }

    public java.util.List<String> getPinnedNoteIds() {
        return pinnedNoteIds;
    }

    public java.util.List<Note> getPinnedNotes() {
        return pinnedNotes;
    }

    public java.util.List<Role> getRoles() {
        return roles;
    }

    public java.util.List<Role> getBadgeRoles() {
        return badgeRoles;
    }

    public java.util.List<AvatarDecoration> getAvatarDecorations() {
        return avatarDecorations;
    }

    public Policies getPolicies() {
        return policies;
    }
}
