package com.fennoria.shared_core.util

import android.content.Context

import com.fennoria.auth_api.di.asAuthInstanceProvider

import jp.quasatro.util.MyLog
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.StringUtil

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import twitter4j.AlternativeHttpClientImpl
import twitter4j.HttpClient
import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.User

object Twitter4JUtil {
    @JvmStatic
    fun dumpHttp2Info(twitter: Twitter?): String {
        // When HTTP/2 is not preferred, no client lookup is done and only "HTTP/1.1" is reported.
        val pref = if (!AlternativeHttpClientImpl.sPreferHttp2) {
            "HTTP/1.1"
        } else {
            var http2 = "HTTP/2.0("
            try {
                val impl = getHttpClientImpl(twitter)
                val pool = getHttp2ConnectionPool(impl)
                // For example, a pool with 3 connections gives "HTTP/2.0(HTTP[3])".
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
        // Never returns null. A missing context, a missing Twitter instance or a failed reflection
        // each falls back to the in-app client.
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
            val accountProvider = it.asAuthInstanceProvider().accountProvider()
            val twitter = accountProvider.twitterInstance
            getOkHttpClientFromTwitter4J(twitter)
        }
    }

    private fun getOkHttpClientFromTwitter4J(twitter: Twitter?): OkHttpClient? {
        // A null instance returns before the reflective lookup.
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
        // Reads the private field "http" of twitter4j.TwitterBaseImpl by reflection. If the field
        // holds another HttpClient type, the cast throws ClassCastException. A null twitter also
        // throws, because the field belongs to an instance. Callers catch Exception.
        val fieldHttpClient = Class.forName("twitter4j.TwitterBaseImpl").getDeclaredField("http")
        fieldHttpClient.isAccessible = true
        return fieldHttpClient.get(twitter) as HttpClient as AlternativeHttpClientImpl
    }

    fun getMaxBitrateVideoVariant(ee: MediaEntity): MediaEntity.Variant? {
        var highVideo: MediaEntity.Variant? = null
        // An empty variant list gives null. On equal bitrates, the first variant is kept.
        for (video in ee.videoVariants) {
            if (highVideo == null || video.bitrate > highVideo.bitrate) {
                highVideo = video
            }
        }
        return highVideo
    }

    fun getQuoteTweetStatusId(originalStatus: Status): Long {
        if (originalStatus.quotedStatusId >= 0) return originalStatus.quotedStatusId
        for (urlEntity in originalStatus.urlEntities) {
            val statusId = StringUtil.extractMatchString(
                "https?://twitter.com/[^/]+/status/([0-9]+)$",
                urlEntity.expandedURL, null
            )
            if (statusId != null) {
                return try {
                    statusId.toLong()
                } catch (e: NumberFormatException) {
                    MyLog.e(e)
                    -1
                }
            }
        }
        return -1
    }

    fun getStatusTextWithExpandedURLs(status: Status): String {
        var text = status.text
        for (urlEntity in status.urlEntities) {
            // Every occurrence of each short URL is replaced, link entities first and media
            // entities after.
            text = text.replace(urlEntity.url, urlEntity.expandedURL)
        }
        for (media in status.mediaEntities) {
            text = text.replace(media.url, media.expandedURL)
        }
        return text
    }
}
