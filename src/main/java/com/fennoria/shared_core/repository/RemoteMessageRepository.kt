/*
 * Supplies a RemoteMessage from a cached JSON file, or by downloading it, using a 30-minute
 * freshness window. fetch asks getExpired, which reads the last fetch time from the shared app
 * preferences; if the cache is fresh and no reload is forced, it parses the cached file.
 * Otherwise, or when the cache cannot be loaded or parsed, fetchFromURL downloads the text, saves
 * it to the cache, records the fetch time and parses it. Download or parse failures give
 * RemoteMessage.getEmptyValue().
 */
package com.fennoria.shared_core.repository

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.domain.RemoteMessage
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.delay

class RemoteMessageRepository(
    private val logger: MyLogger,
    private val context: Context
) {
    /**
     * The cache file is bound to AccountId.DEFAULT and the name remote_message.json, and it is
     * created on first use.
     */
    val store: AccountCacheFileDataStore by lazy {
        AccountCacheFileDataStore(AccountId.DEFAULT, "remote_message.json")
    }

    private fun fetchFromURL(): RemoteMessage {
        logger.dd { "start : $URL_REMOTE_MESSAGE" }
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient
        val responseString = TkUtil.downloadStringWithRedirect(client, URL_REMOTE_MESSAGE)
        if (responseString != null) {
            logger.dd {
                "取得に成功したのでそれをローカルキャッシュファイルに保存する[${responseString.length}]"
            }
            // The raw text is saved and the time is stamped before parsing, so an unparsable
            // response is still cached. Calls within the next 30 minutes then fail to parse the
            // cache and download again.
            store.saveAsString(responseString)
            // 最終取得時刻を保存する
            val pref = PrefUtil.getSharedPreferences()
            val edit = pref.edit()
            edit.putLong(LAST_REMOTE_MESSAGE_FETCHED_TIME, System.currentTimeMillis())
            edit.apply()
            return RemoteMessage.fromJson(responseString, logger) ?: RemoteMessage.getEmptyValue()
        } else {
            logger.dd { "取得失敗" }
        }
        return RemoteMessage.getEmptyValue()
    }

    private fun getExpired(): Boolean {
        val pref = PrefUtil.getSharedPreferences()
        // A default of 0 means no earlier fetch, so the elapsed time equals the current epoch
        // millis and the first call always downloads.
        val lastFetchedTime = pref.getLong(LAST_REMOTE_MESSAGE_FETCHED_TIME, 0)
        val currentTime = System.currentTimeMillis()
        val elapsedMillis = currentTime - lastFetchedTime
        logger.dd {
            "elapsedMillis[${elapsedMillis}ms], " +
                    "lastFetchedTime[$lastFetchedTime]"
        }
        // 30分
        return elapsedMillis > 30 * 60 * 1000L
    }

    suspend fun fetch(forceReload: Boolean): RemoteMessage {

        // A forced reload skips the cache completely.
        if (!forceReload && !getExpired()) {
            // まだ時間が経過していないので、キャッシュファイルを読み込んで返す
            logger.dd { "30分経過していないのでファイルからロードする" }
            val loadText = store.loadAsString()
            if (loadText != null) {
                // パースする
                val result = RemoteMessage.fromJson(loadText, logger)
                if (result != null) {
                    return result
                } else {
                    logger.dd { "キャッシュファイルパースエラー。スルーして取得し直す" }
                }
            } else {
                logger.dd { "キャッシュファイルが壊れているなど。スルーして取得し直す" }
            }
        }


        // URLから読み込み直す
        if (forceReload) {
            logger.dd { "強制リロードなのでURLから取得する" }
        } else {
            logger.dd { "30分以上経過しているのでURLから取得する" }
            // 少し待つ
            delay(300)
        }

        return fetchFromURL()
    }

    companion object {
        private const val URL_REMOTE_MESSAGE = "https://files.example/remote_message.json?dl=1"
        private const val LAST_REMOTE_MESSAGE_FETCHED_TIME = "LastRemoteMessageFetchedTime"
    }
}
