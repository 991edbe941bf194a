// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import misskey4j.entity.Note;
import misskey4j.entity.User;
import misskey4j.internal.api.AbstractResourceImpl;

/**
 * The answer of ap/show: "type" tells whether "object" is a user or a note.
 */
public class ApShowResponse {

    private String type;
    @SerializedName("object")
    private JsonObject object;

    public String getType() {
        return type;
    }

    public User getUser() {
        return "User".equals(type) ? AbstractResourceImpl.getGsonInstance().fromJson(object, User.class) : null;
    }

    public Note getNote() {
        return "Note".equals(type) ? AbstractResourceImpl.getGsonInstance().fromJson(object, Note.class) : null;
    }
}
