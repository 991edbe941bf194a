/*
 * Opens tweets or the compose screen in the official Twitter app from an Activity, checking first
 * that the app is installed. When it is missing, the user is asked to install it and nothing is
 * opened.
 */
package com.fennoria.core.presenter

import android.app.Activity
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.getStatusUrl
import jp.quasatro.util.MyLogger
import twitter4j.Status

class OpenOfficialAppPresenter(
    val activity: Activity,
    val logger: MyLogger,
) {

    fun openTwitterAppWithConfirm(url: String) {
        logger.dd("url[$url]")
        if (ensureTwitterAppInstalled().not()) {
            return
        }
        openTwitterApp(url)
    }

    fun openTwitterAppWithConfirm(status: Status) {
        // A retweet resolves to the retweeted status, so the original tweet's URL is opened.
        val url = status.getRetweetedStatusOrStatus().getStatusUrl()
        openTwitterAppWithConfirm(url)
    }

    private fun ensureTwitterAppInstalled(): Boolean {
        // Start time for the elapsed-milliseconds log of the install check.
        val traceTo = System.currentTimeMillis()
        val installed = OfficialAppUtil.isOfficialTwitterAppInstalled(activity)
        logger.dWithElapsedTime("setupDelayed2: 公式アプリチェック[${if (installed) "インストール済" else "未インストール"}], [{elapsed}ms]", traceTo)
        // Returns false after showing the install prompt, so callers stop before opening the app.
        if (!installed) {
            OfficialAppUtil.confirmTwitterAppInstall(activity)
            return false
        }
        return true
    }

    private fun openTwitterApp(linkUrl: String) {
        OfficialAppUtil.openOfficialTwitterApp(activity, linkUrl)
    }

    fun openTwitterAppComposeActivityWithConfirm(bodyText: String) {
        logger.dd("text[$bodyText]")
        if (ensureTwitterAppInstalled().not()) {
            return
        }
        OfficialAppUtil.openTwitterAppComposeActivity(activity, bodyText)
    }
}
