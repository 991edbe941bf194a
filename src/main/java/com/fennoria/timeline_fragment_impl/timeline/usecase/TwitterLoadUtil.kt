/*
 * Fetches tweets that quote a given user's tweets through the Twitter search API, and stores
 * timeline statuses. getQuotedTweets turns one search into a MyResponseList that carries the
 * search's rate-limit status, and it keeps only non-retweets whose links point back at that user's
 * tweets. saveToDatabase first copies every status's raw JSON into StatusDumpInfo records on the
 * calling thread, using gatherStatusDumpInfo. It then hands those records and the statuses to
 * SaveStatusToDatabaseUseCase in a background coroutine, and can also write a pretty-printed debug
 * dump.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_api.TabRepository
import com.fennoria.db_api.UserInfoRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.TabKey
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.MyResponseList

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
import twitter4j.QueryResult
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.URLEntity

object TwitterLoadUtil {
    @Throws(TwitterException::class)
    fun getQuotedTweets(
        twitter: Twitter,
        screenName: String,
        paging: Int
    ): ResponseList<Status> {
        val result: QueryResult
        val list: ResponseList<Status>

        // twitter search
        val keyword = "\"twitter.com/$screenName/status/\" -from:$screenName"
        // The quoted phrase matches links to the user's tweets and -from drops the user's own
        // tweets; for screenName abc the query is "twitter.com/abc/status/" -from:abc.
        val query = Query(keyword)

        // パラメータ作成
        query.count = paging

        // 検索
        result = twitter.search(query)

        // create wrapped list
        list = MyResponseList(result.rateLimitStatus)

        // Each search hit is filtered again here, so the returned list may hold fewer than paging
        // entries, or none at all.
        for (status in result.tweets) {
            // 除外: RT
            if (status.isRetweet) {
                MyLog.d("getQuotedTweets: skip c/s RT[" + status.id + "]")
                continue
            }

            // 除外: クオートツイートではないツイート
            var hitEntity: URLEntity? = null
            // Only expanded URLs of the form http(s)://twitter.com/<name>/status/<digits>, ending
            // there, are considered; the first one whose extracted value equals screenName exactly
            // (case-sensitive) marks the tweet as a quote.
            for (urlEntity in status.uRLEntities) {
                val extractedUrl = urlEntity.expandedURL
                val targetScreenName = StringUtil.extractMatchString(
                    "https?://twitter.com/([^/]+)/status/[0-9]+$",
                    extractedUrl,
                    null
                )
                if (targetScreenName != null && targetScreenName == screenName) {
                    hitEntity = urlEntity
                    break
                }
            }
            if (hitEntity == null) {
                MyLog.d("getQuotedTweets: skip c/s not contains quoted tweet[" + status.id + "]")
                continue
            }

            list.add(status)
        }

        return list
    }

    // ステータスのJSONを取得してデータベースに保存
    fun saveToDatabase(
        context: Context?,
        key: TabKey?,
        result: List<Status>,
        accountId: AccountId,
        dumpFilename: String?,
        userInfoRepository: UserInfoRepository,
        rawDataRepository: RawDataRepository,
        tabRepository: TabRepository
    ) {
        // This start time feeds the elapsed-time logs below, including the log written after the
        // dump coroutine is launched.
        val startTime = System.currentTimeMillis()

        // ダンプ情報の作成
        val dumpInfoList = ArrayList<StatusDumpInfo>()
        // Raw JSON is read here, on the calling thread, before any coroutine starts, so the
        // background save receives JSON that has already been gathered.
        gatherStatusDumpInfo(result, dumpInfoList)
        MyLog.ddWithElapsedTime("dumpInfo gathered [$key] elapsed[{elapsed}ms]", startTime)
        // The dump is written only when both debug flags are on and a file name is given; it never
        // holds up the save below.
        if (TkConfig.debugMode.value && TPConfig.enableDebugDump.value && dumpFilename != null) {
            // The list-level JSON is also taken before launching, for the same reason as the
            // per-status records.
            val originalJson = TwitterObjectFactory.getRawJSON(result)
            GlobalScope.launch(Dispatchers.IO) {
                // The one-second delay only defers the parse and write; nothing waits on this job.
                delay(1000)

                // 処理開始
                val startTime2 = System.currentTimeMillis()
                try {
                    // Reparsing as a JSONArray lets toString(2) write it indented by two spaces; a
                    // null raw JSON ends up as a NullPointerException and, like malformed JSON, is
                    // only logged.
                    val rootJsonObject = JSONArray(originalJson)
                    IOUtil.dumpFileToInternalStorageAppFilesDirectory(
                        dumpFilename,
                        rootJsonObject.toString(2),
                        context
                    )
                    MyLog.ddWithElapsedTime(
                        "saved original json [$dumpFilename][$key] elapsed[{elapsed}ms]",
                        startTime2
                    )
                } catch (e: JSONException) {
                    MyLog.e(e)
                } catch (e: NullPointerException) {
                    MyLog.e(e)
                }
            }
            // Elapsed time here is measured from startTime, so it covers gathering and reading the
            // list JSON, not the dump write.
            MyLog.ddWithElapsedTime("gathered original json [$dumpFilename][$key] elapsed[{elapsed}ms]", startTime)
        }

        // ステータスの保存開始
        GlobalScope.launch(Dispatchers.Default) {
            SaveStatusToDatabaseUseCase(
                dumpInfoList,
                result,
                key, accountId, userInfoRepository, rawDataRepository, tabRepository
            ).execute(true)
        }
    }

    // ステータスのJSONを取得
    fun gatherStatusDumpInfo(result: List<Status>, dumpInfoList: ArrayList<StatusDumpInfo>) {
        // Appends one record per status in list order; dumpInfoList is not cleared first, so
        // entries already in it are kept.
        for (status in result) {
            val statusId = status.id
            val json = TwitterObjectFactory.getRawJSON(status)
            dumpInfoList.add(StatusDumpInfo(statusId, json))
        }
    }
}
