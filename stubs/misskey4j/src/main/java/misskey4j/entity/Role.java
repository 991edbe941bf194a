// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class Role {

    private String name;
    private String iconUrl;
    private Color color;
    private Long displayOrder;

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Color getColor() {
        return color;
    }

    public Long getDisplayOrder() {
        return displayOrder;
    }
}
