// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Meta {

    private String name;
    private String description;
    private String version;
    private String uri;
    private String iconUrl;
    private String maintainerName;
    private Long maxNoteTextLength;
    private java.util.List<Emoji> emojis;
    private Policies policies;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getUri() {
        return uri;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMaintainerName() {
        return maintainerName;
    }

    public Long getMaxNoteTextLength() {
        return maxNoteTextLength;
    }

    public java.util.List<Emoji> getEmojis() {
        return emojis;
    }

    public Policies getPolicies() {
        return policies;
    }
}
