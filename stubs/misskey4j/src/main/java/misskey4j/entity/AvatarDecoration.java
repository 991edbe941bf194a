// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

public class AvatarDecoration {

    private String url;
    private Double angle;
    private Boolean flipH;
    private Double offsetX;
    private Double offsetY;

    public String getUrl() {
        return url;
    }

    public Double getAngle() {
        return angle;
    }

    public Boolean getFlipH() {
        return flipH;
    }

    public Double getOffsetX() {
        return offsetX;
    }

    public Double getOffsetY() {
        return offsetY;
    }
}
