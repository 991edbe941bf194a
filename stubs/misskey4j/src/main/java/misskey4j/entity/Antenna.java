// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Antenna {

    private String id;
    private String createdAt;
    private String name;
    private String src;
    private String userListId;
    private java.util.List<java.util.List<String>> keywords;
    private java.util.List<java.util.List<String>> excludeKeywords;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getUserListId() {
        return userListId;
    }

    public void setUserListId(String userListId) {
        this.userListId = userListId;
    }

    public java.util.List<java.util.List<String>> getKeywords() {
        return keywords;
    }

    public void setKeywords(java.util.List<java.util.List<String>> keywords) {
        this.keywords = keywords;
    }

    public java.util.List<java.util.List<String>> getExcludeKeywords() {
        return excludeKeywords;
    }

    public void setExcludeKeywords(java.util.List<java.util.List<String>> excludeKeywords) {
        this.excludeKeywords = excludeKeywords;
    }
}
