/*
 * Holds the moderation list type string and bsky.app URL patterns; group 1 captures the profile
 * segment and group 2 the post or feed key.
 */
package com.fennoria.core_bsky

object BskyConst {

    const val GRAPH_DEFS_MOD_LIST = "app.bsky.graph.defs#modlist"

    /// プロフィールURLパターン
    val profileUrlRegex = Regex("""https://bsky\.app/profile/([^/]+)""")

    /// 投稿URLパターン
    val postUrlRegex = Regex("""https://bsky\.app/profile/([^/]+)/post/([^/]+)""")

    /// フィードURLパターン
    val feedUrlRegex = Regex("""https://bsky\.app/profile/([^/]+)/feed/([^/]+)""")

}
