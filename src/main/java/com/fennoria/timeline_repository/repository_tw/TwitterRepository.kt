/*
 * Persists fetched timelines by replacing the tab's database records, storing raw JSON dumps by
 * row type and then saving user info, for both twitter4j Status lists and tweet responses with
 * data and includes sections. Companion helpers send v1 search and lookup calls through
 * TPTwitterAPIGate, keep only search hits that quote a given screen name, put lookup results back
 * in the requested id order, and collect raw JSON from Status objects. Both save methods write tab
 * records before raw JSON, record timings on the shared LastRequestDelegate, and wait 200 ms
 * before saving users.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core_tw.listdata.saveUserInfoInTweetWraps
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.domain.TweetWrap
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.JSONObject
import twitter4j.Query
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.removeJSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Each instance is bound to one tab key and account; when tabKey is null, both save methods skip
 * the tab-record replacement but still save raw JSON and user info.
 */
class TwitterRepository(
    private val tabKey: TabKey?,
    private val accountId: AccountId,
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
) : KoinComponent {
    /**
     * These three stores are resolved lazily from Koin on first use, each built with this
     * repository's logger.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }

    companion object {
        /**
         * The query finds tweets whose text contains the user's status URL path and that were not
         * posted by that user, so the user's own tweets never appear in the result.
         */
        fun fetchQuotedTweetsOfUser(twitter: Twitter, screenName: String, count: Int, logger: MyLogger): ResponseList<Status> {
            // ユーザ指定count分だけ引用RT取得要求
            val queryString = "\"twitter.com/$screenName/status/\" -from:$screenName"
            val query = Query(queryString).also {
                it.count = count
            }

            // search API を v1 固定呼び出し
            val tPTwitterAPIGate: TPTwitterAPIGate = TPTwitterAPIGate(logger)
            val result = tPTwitterAPIGate.callNoSuspend("v1.search") {
                twitter.v1.search(query)
            }

            // 引用RTだけを抽出したリストに再構築する
            val rateLimitStatus = result.rateLimitStatus
            // The filtered list keeps the original response's rate-limit status, so callers still
            // see it.
            val filteredResult = MyResponseList(rateLimitStatus)
            result.tweets.forEach { tweet ->
                if (tweet.isRetweet) {
                    // リツイートをスキップ
                    MyLog.d("getQuotedTweets: skip c/s RT[${tweet.id}]")
                    // Retweets are dropped even when they carry a matching link.
                    return@forEach
                }
                // Matching the search text alone is not enough: a tweet is kept only if one of its
                // expanded URLs parses to a status URL whose screen name equals screenName
                // exactly, case included.
                val isContainsQuotedTweet = tweet.urlEntities.any {
                    val urlExtractedUserName = TwitterUrlUtil.extractScreenNameFromStatusUrl(it.expandedURL)
                    urlExtractedUserName != null && urlExtractedUserName == screenName
                }
                if (! isContainsQuotedTweet) {
                    // 引用RTを含んでいない c/s
                    MyLog.d("getQuotedTweets: skip c/s not contains quoted tweet[${tweet.id}]")
                    return@forEach
                }
                filteredResult.add(tweet)
            }

            return filteredResult
        }

        /**
         * Removal runs only after every dump is gathered, so each status's raw JSON is read before
         * it is removed.
         */
        fun gatherStatusDumpInfo(baseTimeline: List<Status>): ArrayList<JsonDumpDataByLong> {
            val dumpInfoList = ArrayList<JsonDumpDataByLong>()
            gatherStatusDumpInfo(baseTimeline, dumpInfoList)

            // 収集後は生JSONを削除する
            baseTimeline.forEach {
                removeJSONObject(it)
            }
            return dumpInfoList
        }

        suspend fun lookupByTweetIds(ids: LongArray, twitter: Twitter, logger: MyLogger, delegate: LastRequestDelegate): List<Status> {

            val startLookup = System.currentTimeMillis()
            // The gated lookup call runs inside the delegate's "lookup" profile, and the elapsed
            // log then reports found and requested counts, e.g. [98/100].
            val tweets = delegate.withProfile(null, "lookup", false) {
                val tPTwitterAPIGate: TPTwitterAPIGate = TPTwitterAPIGate(logger)
                tPTwitterAPIGate.call("v1.lookup") {
                    twitter.v1.lookup(*ids)
                }
            }
            logger.ddWithElapsedTime(" tweets lookup done, elapsed[{elapsed}ms], [${tweets.size}/${ids.size}]", startLookup)

            // 指定したID順にソートしなおす
            val startResort = System.currentTimeMillis()
            // If the response holds two statuses with the same id, associateBy keeps the last one.
            val map = tweets.associateBy { it.id }
            // Ids missing from the response are skipped. For ids [3,1,2] and
            // a response ordered [1,2,3], the result is [3,1,2]. A duplicated id yields the same
            // Status twice.
            val sortedList = ids.asList().mapNotNull { map[it] }.toList()
            logger.ddWithElapsedTime(" re-sort done, elapsed[{elapsed}ms]", startResort)

            return sortedList
        }

        /**
         * Statuses with no stored raw JSON add nothing, so the list can be shorter than the
         * timeline.
         */
        fun gatherStatusDumpInfo(baseTimeline: List<Status>, dumpInfoList: ArrayList<JsonDumpDataByLong>) {
            baseTimeline.forEach { status ->
                TwitterObjectFactory.getRawJSON(status)?.let { json ->
                    dumpInfoList.add(JsonDumpDataByLong(status.id, json))
                }
            }
        }
    }

    /**
     * Each array element is read as a JSON string and parsed only to get its numeric "id" key; a
     * null array adds nothing, and an element without "id" throws JSONException, which
     * saveMergedTweetWrapData catches.
     */
    private fun addArrayIntoMap(arrayOrNull: JSONArray?, jsonDumpDataByLongList: ArrayList<JsonDumpDataByLong>) {
        if (arrayOrNull == null) return
        for (i in 0 until arrayOrNull.length()) {
            val json = arrayOrNull.getString(i)
            val id = JSONObject(json).getLong("id")
            jsonDumpDataByLongList.add(JsonDumpDataByLong(id, json))
        }
    }

    /**
     * The save order is tab records first, then raw JSON for rowType, then a 200 ms pause, then
     * user info taken from twitterList rather than allStatusList.
     */
    suspend fun saveMergedData(
        twitterList: List<Status>,
        allStatusList: List<ListData>,
        jsonDumpList: ArrayList<JsonDumpDataByLong>,
        rowType: RowType
    ) {
        val startSaveStatus = System.currentTimeMillis()

        // DBタブレコードの置き換え
        tabKey?.let {
            databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(accountId.withTwitterInstance, it, allStatusList, lastRequestDelegate.autoUpdateMode)
        }
        // The timing is recorded even when tabKey is null, and it then covers no database work.
        lastRequestDelegate.elapsedTimeOfSaveTabRecords = System.currentTimeMillis() - startSaveStatus

        // JSONデータの保存
        val startSaveRaw = System.currentTimeMillis()
        rawDataRepository.saveJsonDumpDataList(jsonDumpList, rowType)
        lastRequestDelegate.elapsedTimeOfSaveRawData = System.currentTimeMillis() - startSaveRaw

        logger.dd {
            "saved status data [$tabKey] allStatusList[${allStatusList.size}], jsonDumpList[${jsonDumpList.size}]" +
                " elapsed[${lastRequestDelegate.elapsedTimeOfSaveTabRecords}+${lastRequestDelegate.elapsedTimeOfSaveRawData}ms]"
        }

        // Suspends for 200 ms between the raw-data save and the user-info save.
        delay(200)

        val startUserInfoSave = System.currentTimeMillis()
        val userSaveResultCount = userInfoDataStore.saveUserInfoInStatuses(twitterList)
        logger.ddWithElapsedTime("saved user info [$tabKey] inserted=[${userSaveResultCount}records] elapsed[{elapsed}ms]", startUserInfoSave)
    }

    /**
     * This works like saveMergedData, except that raw JSON is parsed from the response string and
     * split into tweets, users and media, each saved under its own row type.
     */
    suspend fun saveMergedTweetWrapData(
        twtFourJTweets: List<TweetWrap>,
        allStatusList: List<ListData>,
        tweetsResponseJsonString: String
    ) {
        val startGatherJsonDump = System.currentTimeMillis()

        // DBタブレコードの置き換え
        run {
            val start = System.currentTimeMillis()
            tabKey?.let {
                databaseRepository.replaceTabRecordsAndDeleteUnusedRecords(accountId.withTwitterInstance, it, allStatusList, lastRequestDelegate.autoUpdateMode)
            }
            lastRequestDelegate.elapsedTimeOfSaveTabRecords = System.currentTimeMillis() - start
        }

        // JSONデータの保存
        run {
            try {
                // A JSONException from parsing or from any element stops every raw save that has
                // not yet run. Tab records are already replaced, and user info is still saved
                // afterwards.
                val tweetsResponseJson = JSONObject(tweetsResponseJsonString)

                // ツイートを保存 {"data":[{},...]}
                val tweetDumpInfoList = ArrayList<JsonDumpDataByLong>().apply {
                    addArrayIntoMap(tweetsResponseJson.optJSONArray("data"), this)
                }
                // includes は ツイート(引用RT等) と users と media で構成されている
                tweetsResponseJson.optJSONObject("includes").let { jsonObject ->
                    // ツイートを保存 includes.tweets
                    addArrayIntoMap(jsonObject?.optJSONArray("tweets"), tweetDumpInfoList)
                    // ユーザを保存 includes.users
                    val userDumpInfoList = ArrayList<JsonDumpDataByLong>().apply {
                        addArrayIntoMap(jsonObject?.optJSONArray("users"), this)
                    }
                    // メディアを保存 includes.media
                    val mediaDumpInfoList = ArrayList<JsonDumpDataByString>().apply {
                        // Media entries are keyed by their "media_key" string, not by a numeric
                        // id, so they go through the string-keyed save.
                        val arrayOrNull = jsonObject?.optJSONArray("media")
                        if (arrayOrNull != null) {
                            for (i in 0 until arrayOrNull.length()) {
                                val json = arrayOrNull.getString(i)
                                val mediaKey = JSONObject(json).getString("media_key")
                                this.add(JsonDumpDataByString(mediaKey, json))
                            }
                        }
                    }

                    // 種類毎の保存
                    logger.ddWithElapsedTime("gathered: tweets[${tweetDumpInfoList.size}], users[${userDumpInfoList.size}], media[${mediaDumpInfoList.size}]" +
                        " elapsed[{elapsed}ms]", startGatherJsonDump)

                    val startSaveRaw = System.currentTimeMillis()
                    rawDataRepository.saveJsonDumpDataList(tweetDumpInfoList, RowType.TW2_TWEET)
                    // These logs measure from startGatherJsonDump, so each figure is cumulative
                    // since gathering began, not the time of that single save.
                    logger.ddWithElapsedTime("tweets saved [${tweetDumpInfoList.size}records] elapsed[{elapsed}ms]", startGatherJsonDump)

                    rawDataRepository.saveJsonDumpDataList(userDumpInfoList, RowType.TW2_USER)
                    logger.ddWithElapsedTime("users saved [${userDumpInfoList.size}records] elapsed[{elapsed}ms]", startGatherJsonDump)

                    rawDataRepository.saveJsonDumpDataListByString(mediaDumpInfoList, RowType.TW2_MEDIA)
                    logger.ddWithElapsedTime("media saved [${mediaDumpInfoList.size}records] elapsed[{elapsed}ms]", startGatherJsonDump)

                    // This covers all three raw saves together; if a JSONException occurs first,
                    // it is never set and keeps its earlier value.
                    lastRequestDelegate.elapsedTimeOfSaveRawData = System.currentTimeMillis() - startSaveRaw
                }

            } catch (e: JSONException) {
                logger.ee(e)
            }
        }

        delay(200)

        // ユーザデータの保存
        val start = System.currentTimeMillis()
        // User info comes from the TweetWrap list, so it is saved whether or not the response JSON
        // could be parsed.
        val userSaveResultCount = userInfoDataStore.saveUserInfoInTweetWraps(twtFourJTweets)
        logger.ddWithElapsedTime("saved user info [$tabKey] inserted=[${userSaveResultCount}records] elapsed[{elapsed}ms]", start)
    }
}
