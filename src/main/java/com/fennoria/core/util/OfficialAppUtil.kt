package com.fennoria.core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkBrowserUtil
import jp.quasatro.util.TkOfficialAppUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object OfficialAppUtil : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, which happens only in the store fallback of
     * confirmTwitterAppInstall.
     */
    private val flavorConstants: FlavorConstants by inject()

    fun isOfficialTwitterAppInstalled(context: Context): Boolean {
        return TkOfficialAppUtil.isOfficialTwitterAppInstalled(context)
    }

    /**
     * 公式アプリを起動してのツイート
     *
     * @param context コンテキスト
     * @param bodyText 本文
     */
    fun openTwitterAppComposeActivity(context: Context, bodyText: String) {

        // The body is URL-encoded so characters such as & or newlines in the text cannot end or
        // corrupt the message parameter.
        val uriString = "twitter://post?message=${StringUtil.urlEncodeNN(bodyText)}"

        openOfficialTwitterApp(context, uriString)
    }

    /**
     * 公式アプリを起動してのリプライ
     *
     * @param context コンテキスト
     * @param inReplyToStatusId 返信先ツイートのID
     */
    fun replyTweetWithTwitterApp(context: Context, inReplyToStatusId: Long) {
        val uriString = "twitter://post?in_reply_to_status_id=$inReplyToStatusId"

        openOfficialTwitterApp(context, uriString)
    }

    /**
     * 公式アプリを起動してのリツイート
     *
     * @param context コンテキスト
     * @param tweetId ツイートID
     */
    fun retweetTweetWithTwitterApp(context: Context, tweetId: Long) {
        val uriString = "twitter://intent/retweet?tweet_id=$tweetId"

        openOfficialTwitterApp(context, uriString)
    }

    /**
     * 公式アプリを起動してのいいね
     *
     * @param context コンテキスト
     * @param tweetId ツイートID
     */
    fun likeTweetWithTwitterApp(context: Context, tweetId: Long) {
        val uriString = "twitter://intent/like?tweet_id=$tweetId"

        openOfficialTwitterApp(context, uriString)
    }

    fun openOfficialAppOrExternalBrowser(context: Context, url: String) {
        MyLog.dd("[$url]")
        // Only the install check decides the path, so an installed app whose components all fail
        // to start leads to the error dialog, not to the browser.
        if (isOfficialTwitterAppInstalled(context)) {
            openOfficialTwitterApp(context, url)
        } else {
            TkBrowserUtil.openExternalBrowser(context, url)
        }
    }

    fun openOfficialTwitterApp(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // Holds the failure from the most recently tried component, so the dialog can report it
        // when no component starts.
        var lastErr: Exception? = null
        for (name in TkOfficialAppUtil.officialAppComponentNames) {
            try {
                // The same intent is reused and only its explicit component changes per attempt;
                // the first start that does not throw returns at once.
                intent.component = name
                context.startActivity(intent)
                return
            } catch (e: Exception) {
                MyLog.w(e)
                lastErr = e
            }
        }

        // ここまで到達するとエラー
        MyLog.e(lastErr!!)

        // The localized message gets the last exception's message appended in brackets, so the
        // user sees why the launch failed.
        val builder = MyAlertDialog.Builder(context)
        builder.setAppTitleWithIcon()
        builder.setMessage(
            context.getString(R.string.cannot_launch_official_app) + "\n\n[${lastErr.message}]"
        )
        builder.show()
    }

    fun confirmTwitterAppInstall(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        builder.setAppIcon()
        builder.setTitle(R.string.need_official_app_title)
        builder.setMessage(R.string.need_official_app_message)
        // The market: scheme is tried first; if nothing handles it, ActivityNotFoundException
        // sends the user to flavorConstants.storeUrlHead followed by the package name.
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { dialog, which ->
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.twitter.android")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(flavorConstants.storeUrlHead + "com.twitter.android")
                    )
                )
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no)
        builder.show()
    }
}
