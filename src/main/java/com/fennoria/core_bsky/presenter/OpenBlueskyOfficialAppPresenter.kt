/*
 * Opens a Bluesky post or URL in the official app, but only after checking that the app is
 * installed. Both public overloads end in the URL version, which logs the URL, runs the check and
 * then opens it. When the app is missing, the check asks the user to install it and nothing is
 * opened.
 */
package com.fennoria.core_bsky.presenter

import android.content.Context
import com.fennoria.core_bsky.getUrl
import com.fennoria.core_bsky.util.BlueskyOfficialAppUtil
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

class OpenBlueskyOfficialAppPresenter(
    val context: Context,
    val logger: MyLogger,
) {
    /**
     * Times the install check for the debug log. When the app is missing, it starts the install
     * confirmation before returning false.
     */
    private fun ensureBlueskyAppInstalled(): Boolean {
        val startTime = System.currentTimeMillis()
        val installed = BlueskyOfficialAppUtil.isOfficialBlueskyAppInstalled(context)
        if (installed) {
            logger.dWithElapsedTime("setupDelayed2: 公式アプリチェック[インストール済], [{elapsed}ms]", startTime)
        } else {
            logger.dWithElapsedTime("setupDelayed2: 公式アプリチェック[未インストール], [{elapsed}ms]", startTime)
        }
        if (!installed) {
            BlueskyOfficialAppUtil.confirmBlueskyAppInstall(context)
        }
        return installed
    }

    private fun openBlueskyApp(url: String) {
        BlueskyOfficialAppUtil.openOfficialBlueskyApp(context, url)
    }

    /**
     * bskyで開く
     */
    fun openBlueskyAppWithConfirm(post: FeedDefsPostView) {
        // The post is turned into a URL by getUrl before the shared check-then-open path runs.
        openBlueskyAppWithConfirm(post.getUrl())
    }

    /**
     * bskyで開く
     */
    fun openBlueskyAppWithConfirm(url: String) {
        logger.dd { "url[$url]" }
        val isInstalled = ensureBlueskyAppInstalled()
        // When the app is missing, the only result is the confirmation already shown by the check.
        if (isInstalled) {
            openBlueskyApp(url)
        }
    }
}
