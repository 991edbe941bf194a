// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.meta;

import misskey4j.entity.Emoji;

public class EmojisResponse {

    private java.util.List<Emoji> emojis;

    public java.util.List<Emoji> getEmojis() {
        return emojis;
    }
}
