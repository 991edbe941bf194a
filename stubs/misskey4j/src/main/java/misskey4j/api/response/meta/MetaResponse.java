// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.api.response.meta;

import misskey4j.entity.Meta;

public class MetaResponse extends Meta {
}
