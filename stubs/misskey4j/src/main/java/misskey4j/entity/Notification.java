// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Notification {

    private String id;
    private String createdAt;
    private String type;
    private User user;
    private Note note;
    private String reaction;
    private Integer choice;
    private String header;
    private String body;
    private String icon;
    private String achievement;

    public String getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public Note getNote() {
        return note;
    }

    public String getReaction() {
        return reaction;
    }

    public Integer getChoice() {
        return choice;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getAchievement() {
        return achievement;
    }
}
