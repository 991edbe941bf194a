// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity;

import com.google.gson.annotations.SerializedName;

public class File {

    private String id;
    private String type;
    private String url;
    private String thumbnailUrl;
    private String comment;
    private String blurhash;
    private @SerializedName("isSensitive") Boolean sensitive;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getComment() {
        return comment;
    }

    public String getBlurhash() {
        return blurhash;
    }

    public Boolean getSensitive() {
        return sensitive;
    }
}
