// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.clips;

import misskey4j.entity.Clip;

public class ClipsListResponse extends Clip {
}
