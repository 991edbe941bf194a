// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.entity.contant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Permissions an app asks for when it registers on a Misskey server.
 */
public final class Scope {

    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            "read:account", "write:account",
            "read:blocks", "write:blocks",
            "read:drive", "write:drive",
            "read:favorites", "write:favorites",
            "read:following", "write:following",
            "read:messaging", "write:messaging",
            "read:mutes", "write:mutes",
            "write:notes",
            "read:notifications", "write:notifications",
            "read:reactions", "write:reactions",
            "write:votes",
            "read:pages", "write:pages", "read:page-likes", "write:page-likes",
            "read:user-groups", "write:user-groups",
            "read:channels", "write:channels",
            "read:gallery", "write:gallery", "read:gallery-likes", "write:gallery-likes"
    ));

    private Scope() {
    }
}
