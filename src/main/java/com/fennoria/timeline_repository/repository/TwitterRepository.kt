/*
 * Persists the results of a timeline fetch for one account and an optional tab. Tab rows go to
 * TabDataStore, raw JSON dumps go to RawDataRepository, and user info goes to UserInfoDataStore,
 * in that order. The suspend save methods pause before the status stage and again between the
 * status and user stages. saveNoDelay runs the same two stages back to back on the calling thread.
 * Companion helpers build dump lists from twitter4j Status objects, search for tweets quoting a
 * user, and look up tweets by id in the requested order.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.domain.TweetWrap
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.JSONObject
import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

/**
 * A null tabKey only skips the tab-record writes; the raw dumps and the user info are still saved,
 * and the key appears as null in log messages.
 */
class TwitterRepository(
    private val tabKey: TabKey?,
    private val accountId: AccountId,
    private val logger: MyLogger
) : KoinComponent {

    /**
     * Each store is resolved lazily from Koin on first use, with this instance's logger passed as
     * the injection parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }

    /**
     * dumpInfoList is saved unchanged as STATUS rows, and statusList feeds only the user-info
     * stage. gatherStatusDumpInfo builds a matching dump list from the same statuses.
     */
    suspend fun saveMergedData(
        statusList: List<Status>,
        listData: List<ListData>,
        dumpInfoList: ArrayList<JsonDumpDataByLong>
    ) {
        // The suspend delay pauses this coroutine for 300 ms before the first write without
        // blocking the thread.
        delay(300)
        // ステータスデータのセーブ
        run {
            val t = System.currentTimeMillis()
            // This path passes accountId.withTwitterInstance and ListData rows, whereas
            // saveNoDelay passes accountId itself together with the statuses.
            if (tabKey != null) tabDataStore.replaceTabRecords(
                accountId.withTwitterInstance,
                tabKey,
                listData
            )
            rawDataRepository.saveJsonDumpDataList(
                dumpInfoList,
                RowType.STATUS
            )
            // セーブ時間のログ出力
            logger.ddWithElapsedTime("saved status data [$tabKey] elapsed[{elapsed}ms]", t)
        }

        // セーブ間隔をあける
        delay(200)

        // ユーザーのセーブ
        run {
            val t = System.currentTimeMillis()
            // The returned count is used only in the log message.
            val insertCount = userInfoDataStore.saveUserInfoInStatuses(statusList)
            logger.ddWithElapsedTime(
                "saved user info [$tabKey] inserted=[${insertCount}records] elapsed[{elapsed}ms]",
                t,
            )
        }
    }

    /**
     * eapiResponseText is parsed as JSON, and its data, includes.tweets, includes.users and
     * includes.media arrays are each stored as separate raw rows.
     */
    suspend fun saveMergedTweetWrapData(
        tweetWrapList: List<TweetWrap>,
        listData: List<ListData>,
        eapiResponseText: String
    ) {
        delay(300)
        // ステータスデータのセーブ
        run {
            val t = System.currentTimeMillis()
            if (tabKey != null) {
                tabDataStore.replaceTabRecords(
                    accountId.withTwitterInstance,
                    tabKey,
                    listData
                )

                // This log runs only when tab records were actually replaced, so it is inside the
                // null check.
                logger.ddWithElapsedTime(
                    "tab_records saved[${listData.size}records] [$tabKey] elapsed[{elapsed}ms]",
                    t,
                )
            }

            // All parsing finishes before the first raw save. A JSONException thrown while parsing
            // therefore leaves no TW2 rows written. It is only logged, and the user-info stage
            // below still runs.
            try {
                // tweet, includes/tweets, includes/users, includes/media を個別に保存する
                val rootJsonObj = JSONObject(eapiResponseText)

                // data
                val tweetsJsonArrayList = ArrayList<JsonDumpDataByLong>()
                // optJSONArray yields null for an absent key, and addArrayIntoMap then adds
                // nothing. With no "data" key, the tweet list holds only includes.tweets.
                val dataJsonArray = rootJsonObj.optJSONArray("data")
                addArrayIntoMap(dataJsonArray, tweetsJsonArrayList)

                // includes/tweets
                val includeJsonObj = rootJsonObj.optJSONObject("includes")
                // Included tweets are appended to the same list as the top-level data, so both
                // kinds are stored as TW2_TWEET.
                val tweetsJsonArray = includeJsonObj?.optJSONArray("tweets")
                addArrayIntoMap(tweetsJsonArray, tweetsJsonArrayList)

                // includes/users
                val usersJsonArrayList = ArrayList<JsonDumpDataByLong>()
                val usersJsonArray = includeJsonObj?.optJSONArray("users")
                addArrayIntoMap(usersJsonArray, usersJsonArrayList)

                // includes/media
                val mediaJsonArrayList = ArrayList<JsonDumpDataByString>()
                val mediaJsonArray = includeJsonObj?.optJSONArray("media")
                if (mediaJsonArray != null) {
                    val count = mediaJsonArray.length()
                    for (i in 0 until count) {
                        // Each element is read as a string and parsed again, and that string is
                        // what gets stored under its media_key. An element without media_key
                        // throws a JSONException to the catch below.
                        val mediaJsonString = mediaJsonArray.getString(i)
                        val mediaJsonObject = JSONObject(mediaJsonString)
                        val key = "media_key"
                        val mediaKey = mediaJsonObject.getString(key)
                        mediaJsonArrayList.add(JsonDumpDataByString(mediaKey, mediaJsonString))
                    }
                }

                // データ取り込み結果
                logger.ddWithElapsedTime("gathered: tweets[${tweetsJsonArrayList.size}], users[${usersJsonArrayList.size}], media[${mediaJsonArrayList.size}] elapsed[{elapsed}ms]", t)

                // 保存する
                rawDataRepository.saveJsonDumpDataList(
                    tweetsJsonArrayList,
                    RowType.TW2_TWEET
                )
                // t is taken once at the start of the block, so every elapsed value in this block
                // is cumulative from the tab save onward, not per step.
                logger.ddWithElapsedTime("tweets saved [${tweetsJsonArrayList.size}records] elapsed[{elapsed}ms]", t)

                rawDataRepository.saveJsonDumpDataList(
                    usersJsonArrayList,
                    RowType.TW2_USER
                )
                logger.ddWithElapsedTime("users saved [${usersJsonArrayList.size}records] elapsed[{elapsed}ms]", t)

                // Media rows are keyed by the string media_key, so they use the string-keyed save
                // rather than the Long one.
                rawDataRepository.saveJsonDumpDataListByString(
                    mediaJsonArrayList,
                    RowType.TW2_MEDIA
                )
                logger.ddWithElapsedTime("media saved [${mediaJsonArrayList.size}records] elapsed[{elapsed}ms]", t)
            } catch (e: JSONException) {
                logger.ee(e)
            }
        }

        // セーブ間隔をあける
        delay(200)

        // ユーザーのセーブ
        run {
            val t = System.currentTimeMillis()
            val insertCount = userInfoDataStore.saveUserInfoInTweetWraps(tweetWrapList)
            logger.ddWithElapsedTime(
                "saved user info [$tabKey] inserted=[${insertCount}records] elapsed[{elapsed}ms]",
                t,
            )
        }
    }

    /**
     * Appends one entry per array element, keyed by its numeric "id". For example, [{"id":5}] adds
     * JsonDumpDataByLong(5, that element's text). A null array leaves the list unchanged. An
     * element without a numeric id throws a JSONException to the caller's catch.
     */
    private fun addArrayIntoMap(
        jsonArray: JSONArray?,
        dataJsonArrayList: ArrayList<JsonDumpDataByLong>
    ) {
        if (jsonArray == null) return
        val length = jsonArray.length()
        for (i in 0 until length) {
            val jsonString = jsonArray.getString(i)
            val jsonObject = JSONObject(jsonString)
            val key = "id" // TODO: user/tweetの場合
            val id = jsonObject.getLong(key)
            dataJsonArrayList.add(JsonDumpDataByLong(id, jsonString))
        }
    }

    /**
     * This method is not suspending and has no delays, so the caller's thread waits for both
     * stages. Tab rows are built from the statuses themselves, and logging goes to MyLog instead
     * of the instance logger.
     */
    fun saveNoDelay(
        statusList: List<Status>,
        dumpInfoList: ArrayList<JsonDumpDataByLong>
    ) {
        run {
            val t = System.currentTimeMillis()
            if (tabKey != null) tabDataStore.saveStatusTabRecords(
                accountId,
                tabKey,
                statusList
            )
            rawDataRepository.saveJsonDumpDataList(
                dumpInfoList,
                RowType.STATUS
            )
            MyLog.ddWithElapsedTime("saved status data [$tabKey] elapsed[{elapsed}ms]", t)
        }
        // ユーザーのセーブ
        run {
            val t = System.currentTimeMillis()
            val insertCount = userInfoDataStore.saveUserInfoInStatuses(statusList)
            MyLog.ddWithElapsedTime(
                "saved user info [$tabKey] inserted=[${insertCount}records] elapsed[{elapsed}ms]",
                t,
            )
        }
    }

    companion object {

        /**
         * Overload that fills a fresh list and returns it.
         */
        fun gatherStatusDumpInfo(
            result: List<Status>
        ): ArrayList<JsonDumpDataByLong> {
            val dumpInfoList = ArrayList<JsonDumpDataByLong>()
            gatherStatusDumpInfo(result, dumpInfoList)
            return dumpInfoList
        }

        /**
         * Statuses for which getRawJSON returns null are skipped, so the list can end up shorter
         * than result. Entries are appended in the order of result.
         */
        fun gatherStatusDumpInfo(
            result: List<Status>,
            dumpInfoList: ArrayList<JsonDumpDataByLong>
        ) {
            for (status in result) {
                val jsonString = TwitterObjectFactory.getRawJSON(status)
                if (jsonString != null) {
                    dumpInfoList.add(JsonDumpDataByLong(status.id, jsonString))
                }
            }
        }

        /**
         * Runs a single search page for text containing status URLs of screenName, excluding
         * tweets from screenName itself. From those results it keeps only non-retweets that carry
         * a URL entity pointing at one of that user's statuses. The returned list carries the
         * search's rate-limit status.
         */
        fun fetchQuotedTweetsOfUser(
            twitter: Twitter,
            screenName: String,
            count: Int
        ): ResponseList<Status> {
            // 引用ツイートのURLで検索する
            val query = Query("\"twitter.com/$screenName/status/\" -from:$screenName")
            // count caps how many results this single search request returns; no further pages are
            // requested.
            query.count = count
            val searchResult = twitter.search(query)

            // 自ツイートを除去して返す
            val rateLimitStatus = searchResult.rateLimitStatus
            val statuses = MyResponseList<Status>(rateLimitStatus)
            // Inside this lambda, return@next acts like continue and moves on to the next search
            // result.
            searchResult.tweets.forEach next@{ s ->
                if (s.isRetweet) {
                    MyLog.d("getQuotedTweets: skip c/s RT[${s.id}]")
                    return@next
                }
                // screen_nameチェック
                var found = false
                // Once extractScreenNameFromStatusUrl yields exactly screenName, with a
                // case-sensitive match, the status is added once and the remaining entities are
                // not checked.
                s.uRLEntities.forEach {
                    val expandedURL = it.expandedURL
                    val statusScreenName = TwitterUrlUtil.extractScreenNameFromStatusUrl(expandedURL)
                    if (statusScreenName != null && statusScreenName == screenName) {
                        statuses.add(s)
                        found = true
                        return@next
                    }
                }
                if (found) {
                    return@next
                }
                // This point is reached only when no URL entity matched.
                MyLog.d("getQuotedTweets: skip c/s not contains quoted tweet[${s.id}]")
            }
            return statuses
        }

        /**
         * Fetches tweets by id through withProfile and returns them in the order of ids. Missing
         * ids are dropped and duplicate ids are repeated, as noted below.
         */
        fun lookupByTweetIds(
            ids: LongArray,
            twitter1: Twitter,
            logger: MyLogger,
            lastTwitterRequestDelegate: LastTwitterRequestDelegate
        ): List<Status> {
            val startTime = System.currentTimeMillis()

            val tweets = lastTwitterRequestDelegate.withProfile(
                null,
                "lookup",
                false,
            ) {
                // The spread operator passes the LongArray as lookup's vararg ids.
                twitter1.lookup(*ids)
            }
            logger.ddWithElapsedTime(
                " tweets lookup done, elapsed[{elapsed}ms], [${tweets.size}/${ids.size}]",
                startTime
            )

            // ids の順に並べ替える
            val time2 = System.currentTimeMillis()
            // Keyed by id, and a repeated id in the response keeps the last Status. For example,
            // ids [3,1,2] with tweets 1 and 3 returned give [3,1].
            val statusMap = tweets.associateBy { it.id }
            // Ids missing from the lookup result are skipped; a duplicate id
            // yields the same Status at each of its positions.
            val sortedList = ids.asList().mapNotNull { statusMap[it] }.toList()
            logger.ddWithElapsedTime(
                " re-sort done, elapsed[{elapsed}ms]",
                time2,
            )
            return sortedList
        }
    }
}
