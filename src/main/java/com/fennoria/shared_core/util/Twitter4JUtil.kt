/*
 * Gathers helpers around twitter4j. It picks the Twitter instance for an account and reaches the
 * library's internal OkHttp client by reflection, either to report HTTP/2 state or to reuse the
 * client. It also reshapes status text, URLs and ids. The reflection path goes through
 * getHttpClientImpl, then okHttpClient and its connection pool; the callers here catch exceptions
 * from it and turn them into null or a fallback. The HTTP/2 preference is a static flag on
 * AlternativeHttpClientImpl. Account lookups use a Koin-injected AccountProvider, except
 * getOkHttpClient, which takes one from the given context.
 */
package com.fennoria.shared_core.util

import android.content.Context

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.domain.AccountId

import jp.quasatro.util.MyLog
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StringUtil

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.AlternativeHttpClientImpl
import twitter4j.DirectMessage
import twitter4j.HttpClient
import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.Tweet
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

object Twitter4JUtil : KoinComponent {

    /**
     * Resolved lazily by Koin on first access, so Koin must be started before getTwitterInstance
     * is called.
     */
    private val accountProvider: AccountProvider by inject()

    /**
     * The account's Twitter instance; the default account id gives the main account's.
     */
    @JvmStatic
    fun getTwitterInstance(accountId: AccountId = AccountId.DEFAULT): Twitter {
        return if (accountId.isDefaultAccountId) {
            accountProvider.twitterInstance
        } else {
            accountProvider.getTwitterInstanceByAccountId(accountId)
        }
    }

    /**
     * Whether twitter4j's HTTP client prefers HTTP/2; returns the setting now in force.
     */
    fun setPreferHttp2(preferHttp2: Boolean): Boolean {
        // This is a static field, so the change is process-wide, not per account or per instance.
        AlternativeHttpClientImpl.sPreferHttp2 = preferHttp2
        return AlternativeHttpClientImpl.sPreferHttp2
    }
    @JvmStatic
    fun dumpHttp2Info(twitter: Twitter?): String {
        // Example outputs: "Protocol : HTTP/1.1" when the flag is off. With the flag on, "Protocol
        // : HTTP/2.0(HTTP[2])", plus an OkHttp-Selected-Protocol line once a request has recorded
        // its protocol. "…(no connections yet)" appears when no pool is found.
        val pref = if (!AlternativeHttpClientImpl.sPreferHttp2) {
            "HTTP/1.1"
        } else {
            var http2 = "HTTP/2.0("
            try {
                val impl = getHttpClientImpl(twitter)
                val pool = getHttp2ConnectionPool(impl)
                http2 += (pool?.let { "HTTP[" + it.connectionCount() + "])" } ?: "no connections yet)")
                http2 += impl.lastRequestProtocol?.let { "\nOkHttp-Selected-Protocol:[$it]" }.orEmpty()
            } catch (e: Exception) {
                MyLog.e(e)
            }
            http2
        }
        val dumpString = "Protocol : $pref"
        MyLog.d(dumpString)
        return dumpString
    }

    private fun getHttp2ConnectionPool(impl: AlternativeHttpClientImpl): ConnectionPool? {
        return try {
            val okHttpClient = getOkHttpClientFromAlternativeHttpClientImpl(impl)
            okHttpClient?.connectionPool
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }

    @JvmStatic
    fun getOkHttpClient(context: Context?): OkHttpClient {
        // Falls back to the in-app client when context is null, when the main instance yields no
        // OkHttp client, or when reflection fails.
        return getOkHttpClientFromTwitter4J(context)?.let {
            // Twitter4JのOkHttpClient参照に成功
            MyLog.dd("client from twitter4j")
            it
        } ?: run {
            // Twitter4JのOkHttpClient参照に失敗したのでアプリ内部用を返す
            MyLog.dd("in-app client")
            OkHttp3Util.getOkHttpClient()
        }
    }

    private fun getOkHttpClientFromAlternativeHttpClientImpl(impl: AlternativeHttpClientImpl): OkHttpClient? {
        return impl.okHttpClient
    }

    private fun getOkHttpClientFromTwitter4J(context: Context?): OkHttpClient? {
        return context?.let {
            // Takes the AccountProvider from the context, not the injected one, and always uses
            // the main account's instance.
            val accountProvider = it.asAuthInstanceProvider().accountProvider
            val twitter = accountProvider.twitterInstance
            getOkHttpClientFromTwitter4J(twitter)
        }
    }

    private fun getOkHttpClientFromTwitter4J(twitter: Twitter?): OkHttpClient? {
        // A null Twitter returns null before any reflection runs.
        twitter ?: return null
        return try {
            getOkHttpClientFromAlternativeHttpClientImpl(getHttpClientImpl(twitter))
        } catch (e: Exception) {
            MyLog.ee(e)
            null
        }
    }

    @JvmStatic
    fun makeStatusUrl(status: Status?, user: User?): String? {
        return if (status == null
            || user == null) {
            null
        } else "https://twitter.com/${user.screenName}/status/${status.id}"
    }

    fun getHttp2ConnectionPool(twitter: Twitter?): ConnectionPool? {
        return try {
            val impl = getHttpClientImpl(twitter)
            getHttp2ConnectionPool(impl)
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }

    // Twitter4J 内部の HttpClient をリフレクションで取得する
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    fun getHttpClientImpl(twitter: Twitter?): AlternativeHttpClientImpl {
        // Reads the private field "http" declared on twitter4j.TwitterBaseImpl. A null twitter
        // makes Field.get throw NullPointerException, and a client of another class fails the
        // cast, so callers must catch Exception.
        val fieldHttpClient = Class.forName("twitter4j.TwitterBaseImpl").getDeclaredField("http")
        fieldHttpClient.isAccessible = true
        return fieldHttpClient.get(twitter) as HttpClient as AlternativeHttpClientImpl
    }

    fun getMaxBitrateVideoVariant(ee: MediaEntity): MediaEntity.Variant? {
        var highVideo: MediaEntity.Variant? = null
        // The strict > keeps the first of equal bitrates, e.g. 256000, 832000, 832000 picks the
        // second entry. An empty list returns null.
        for (video in ee.videoVariants) {
            if (highVideo == null || video.bitrate > highVideo.bitrate) {
                highVideo = video
            }
        }
        return highVideo
    }

    fun getQuoteTweetStatusId(originalStatus: Status): Long {
        // A non-negative quotedStatusId wins; otherwise the first URL entity whose expanded URL
        // ends in /status/ and digits supplies the id.
        if (originalStatus.quotedStatusId >= 0) return originalStatus.quotedStatusId
        for (urlEntity in originalStatus.urlEntities) {
            val statusId = StringUtil.extractMatchString(
                "https?://twitter.com/[^/]+/status/([0-9]+)$",
                urlEntity.expandedURL, null
            )
            if (statusId != null) {
                // The first matching URL decides the result. A digit string too long for Long logs
                // and returns -1 without trying later URLs.
                return try {
                    statusId.toLong()
                } catch (e: NumberFormatException) {
                    MyLog.e(e)
                    -1
                }
            }
        }
        // -1 means no quoted tweet id was found.
        return -1
    }

    /**
     * With useDisplayURL the short URLs become the shortened display form ("example.com/…"),
     * otherwise the full expanded URLs.
     */
    fun getStatusTextWithExpandedURLs(status: Status, useDisplayURL: Boolean = false): String {
        var text = status.text
        for (urlEntity in status.urlEntities) {
            // String.replace swaps every occurrence of each short URL; media URLs are handled
            // after link URLs.
            text = text.replace(urlEntity.url, if (useDisplayURL) urlEntity.displayURL else urlEntity.expandedURL)
        }
        for (media in status.mediaEntities) {
            text = text.replace(media.url, if (useDisplayURL) media.displayURL else media.expandedURL)
        }
        return text
    }

    /**
     * The text to translate: the URLs (links and media) are left out, they need no translation.
     */
    fun getFilteredStatusTextForTranslation(status: Status): String {
        var text = status.text
        for (urlEntity in status.urlEntities) {
            text = text.replace(urlEntity.url, "")
        }
        for (media in status.mediaEntities) {
            text = text.replace(media.url, "")
        }
        // trim removes only whitespace at the ends; spaces left where a URL stood inside the text
        // remain.
        return text.trim()
    }

    /**
     * The first maxLength characters of the text on one line ("..." when cut).
     */
    fun getHeadingText(status: Status, maxLength: Int): String {
        // Newlines become spaces before truncation, and URLs are expanded first, so the length
        // limit counts the expanded URLs.
        return jp.quasatro.util.TkUtil.getHeadingTextWithDots(getStatusTextWithExpandedURLs(status).replace("\n", " "), maxLength)
    }

    fun getHeadingText(tweet: Tweet, maxLength: Int): String {
        // Uses the raw text without URL expansion; a null text gives an empty string.
        return jp.quasatro.util.TkUtil.getHeadingTextWithDots(tweet.text.orEmpty().replace("\n", " "), maxLength)
    }

    /**
     * "<a href=\"[URL]\" rel=\"nofollow\">[name]</a>" gives the name; other text is returned as it is.
     */
    @JvmStatic
    fun getSourceName(source: String): String {
        return StringUtil.extractBetweenStringNotNull(source, ">", "<", source)
    }

    /**
     * True when the status is a retweet made by the account (the default id: the main account).
     */
    fun isRetweetedByMe(status: Status?, accountId: AccountId): Boolean {
        if (status == null || !status.isRetweet) {
            return false
        }
        // Compares the status user's id, as a string, with the account's raw value. A null user
        // yields null, which never matches, so the result is false.
        return status.user?.id?.toString() == accountId.orMainAccountId().rawValue
    }

    /**
     * True when the account sent the DM itself.
     */
    fun isSentFromMe(context: Context, accountId: AccountId, dm: DirectMessage): Boolean {
        // Here the context-taking orMainAccountId resolves the default id, unlike isRetweetedByMe.
        val myId = accountId.orMainAccountId(context)
        if (dm.senderId.toString() == myId.rawValue) {
            MyLog.dd("送信元が自分なので無視する myId[$myId], senderId[${dm.senderId}], id[${dm.id}]")
            return true
        }
        MyLog.dd("送信元が自分ではないので新着チェックする myId[$myId], senderId[${dm.senderId}], id[${dm.id}]")
        return false
    }

    /**
     * The largest banner there is (1500x500, else the iPad retina one); null without a banner.
     */
    fun getProfileBannerURL(user: User): String? {
        // Falls back to profileBannerURL when neither larger size exists, so null comes only when
        // all three are null.
        return user.profileBanner1500x500URL ?: user.profileBannerIPadRetinaURL ?: user.profileBannerURL
    }

    fun showPrivateAccountTimelineWarningToast(context: Context, e: TwitterException?): Boolean {
        // Returns whatever SharedUtil reports for the exception; nothing is added here.
        return SharedUtil.showPrivateAccountTimelineWarningToast(context, e)
    }
}
