/*
 * Builds a plain-text version of a post and starts an ACTION_SEND intent with it. With the Full
 * pattern, the text begins with "@handle(displayName)" on its own line. Every pattern then adds
 * the post text with facets expanded, followed by the post URL.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.content.Intent
import com.fennoria.core_bsky.BsFacetUtil
import com.fennoria.core_bsky.getUrl
import com.fennoria.domain.SharePattern
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class ShareBsStatusUseCase(private val f: BsTimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * Returns null only for the Full pattern when the post has no author. A missing record gives
     * empty body text instead of null.
     */
    private fun makeShareText(post: FeedDefsFeedViewPost, pattern: SharePattern): String? {
        var text = ""

        if (pattern == SharePattern.Full) {
            // メタ情報付きで共有
            val author = post.post.author ?: return null  // NPEガード
            val userName = "@" + author.handle + "(" + (author.displayName ?: "") + ")"
            text = text + userName + "\n"
        }

        // ツイートテキスト
        val feed = post.post.record?.asFeedPost
        val expandFacets = BsFacetUtil.expandFacets(feed?.text ?: "", feed?.facets).trim()
        text += expandFacets + "\n"

        // URL
        text += post.getUrl()

        return text
    }

    fun share(status: FeedDefsFeedViewPost) {
        // テキスト


        val shareText = makeShareText(status, TPConfig.sharePattern) ?: return

        logger.dd { "共有 [$shareText]" }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        f.startActivity(shareIntent)
    }
}
