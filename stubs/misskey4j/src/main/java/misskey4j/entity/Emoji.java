// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Emoji {

    private String name;
    private String host;
    private String url;
    private Long width;
    private Long height;
    private String category;
    private java.util.List<String> aliases;

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getUrl() {
        return url;
    }

    public Long getWidth() {
        return width;
    }

    public Long getHeight() {
        return height;
    }

    public String getCategory() {
        return category;
    }

    public java.util.List<String> getAliases() {
        return aliases;
    }
}
