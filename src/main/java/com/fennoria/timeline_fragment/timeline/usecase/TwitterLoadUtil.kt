/*
 * Prepares fetched tweet lists for storage and searches for tweets that link to a given user's
 * statuses. getQuotedTweets runs a text search, then keeps only non-retweets whose expanded URLs
 * point at that user's status. saveToDatabase pairs each status id with its raw JSON on the
 * calling thread. It then starts up to two fire-and-forget GlobalScope jobs: an optional debug
 * dump of the whole raw JSON array to a file on the IO dispatcher, and the
 * SaveStatusToDatabaseUseCase run on the Default dispatcher. It returns before either job
 * finishes.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.content.Context
import com.fennoria.shared_core.TPConfig
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.TabKey
import com.fennoria.timeline_fragment.MyResponseList
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

object TwitterLoadUtil {

    /**
     * Appends to dumpInfoList without clearing it, in the order of result; an empty result leaves
     * the list unchanged.
     */
    fun gatherStatusDumpInfo(result: List<Status>, dumpInfoList: ArrayList<StatusDumpInfo>) {
        result.forEach { status ->
            val id = status.id
            val rawJson = TwitterObjectFactory.getRawJSON(status)
            dumpInfoList.add(StatusDumpInfo(id, rawJson))
        }
    }

    fun getQuotedTweets(twitter: Twitter, screenName: String, count: Int): ResponseList<Status> {
        // The search matches text, so results can still include tweets whose link points
        // elsewhere; the URL check below filters them. For screenName "alice" the query is
        // "\"twitter.com/alice/status/\" -from:alice".
        val query = Query("\"twitter.com/$screenName/status/\" -from:$screenName")
        query.count = count
        val qr = twitter.search(query)

        // Keeps the search's rate limit status alongside the filtered tweets.
        val responseList = MyResponseList<Status>(qr.rateLimitStatus)
        for (qrStatus in qr.tweets) {
            if (qrStatus.isRetweet) {
                // RT は除外
                MyLog.d("getQuotedTweets: skip c/s RT[" + qrStatus.id + "]")
                continue
            }

            // 展開後のURLを確認して絞り込む
            var found = false
            for (urlEntity in qrStatus.urlEntities) {
                val expanded_url = urlEntity.expandedURL
                // The pattern is anchored with $, so a URL with anything after the numeric id,
                // such as ".../status/123/photo/1", gives null and is skipped.
                val matchedScreenName = StringUtil.extractMatchString("https?://twitter.com/([^/]+)/status/[0-9]+$", expanded_url, null)
                        ?: continue

                // Exact, case-sensitive comparison: "Alice" does not match "alice".
                if (matchedScreenName == screenName) {
                    // 対象ユーザーのステータスURLを含むツイートだけ対象とする
                    responseList.add(qrStatus)
                    found = true
                    // Stops at the first matching URL so a tweet is added once even if it links to
                    // several of the user's statuses.
                    break
                }
            }
            if (found) {
                continue
            }
            // 対象ユーザーのステータスURLを含まないツイートは除外
            MyLog.d("getQuotedTweets: skip c/s not contains quoted tweet[" + qrStatus.id + "]")
        }
        return responseList
    }

    fun saveToDatabase(
        context: Context?,
        key: TabKey?,
        result: List<Status>,
        accountId: AccountId,
        cacheFilename: String?,
        userInfoRepository: UserInfoRepository,
        rawDataRepository: RawDataRepository,
        tabRepository: TabRepository
    ) {
        val startTime = System.currentTimeMillis()

        // SQLite 保存用データを作成する(ただしSQLiteへの保存は別スレッド)
        val dumpInfo = ArrayList<StatusDumpInfo>()
        gatherStatusDumpInfo(result, dumpInfo)

        MyLog.ddWithElapsedTime("dumpInfo gathered [$key] elapsed[{elapsed}ms]", startTime)

        // The file dump runs only when both debug flags are on and a filename is given.
        if (TkConfig.debugMode && TPConfig.enableDebugDump && cacheFilename != null) {
            // 元JSONをファイルに保存する
            val raw = TwitterObjectFactory.getRawJSON(result)
            GlobalScope.launch(Dispatchers.IO) {
                delay(1000)
                val funcStartTime = System.currentTimeMillis()
                try {
                    // JSONをファイルに保存する
                    val json = JSONArray(raw)
                    IOUtil.dumpFileToInternalStorageAppFilesDirectory(cacheFilename, json.toString(2), context)
                    MyLog.ddWithElapsedTime("saved original json [$cacheFilename][$key] elapsed[{elapsed}ms]", funcStartTime)
                } catch (e: JSONException) {
                    MyLog.e(e)
                } catch (e: NullPointerException) {
                    MyLog.e(e)
                }
            }

            // Measures only gathering and launching; the file write itself is timed inside the
            // coroutine.
            MyLog.ddWithElapsedTime("gathered original json [$cacheFilename][$key] elapsed[{elapsed}ms]", startTime)
        }

        // SQLiteへの保存実装
        GlobalScope.launch(Dispatchers.Default) {
            // This job reads result and dumpInfo after saveToDatabase returns, so callers must not
            // change result afterwards.
            SaveStatusToDatabaseUseCase(
                dumpInfo,
                result,
                key,
                accountId,
                userInfoRepository,
                rawDataRepository,
                tabRepository
            ).execute(true)
        }
    }
}
