/*
 * Fetches one page of tweets on the IO dispatcher through the caller's fetcher. It turns the
 * response into TweetWrap items, merges them with the caller's list through
 * ModernPagingTweetsMerger2, and returns the merge result. The raw JSON of a live response is
 * written to a cache file. That same text is handed, with the new items and the list, to
 * TwitterRepository in a coroutine launched in the caller's scope. That save is not awaited, so
 * the result can reach the caller before the save finishes.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TweetWrap
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.ModernPagingTweetsMerger2
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.JSONObject
import twitter4j.TweetsResponse
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class ModernPagingTweetsRepositoryDelegate2(
    private val logger: MyLogger
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: ModernPager,
        id: AccountId,
        list: LinkedList<ListData>,
        coroutineScope: CoroutineScope,
        fetcher: (twitter: Twitter) -> TweetsResponse
    ): MergeResult<TweetWrap> {
        // The cache file is tied to AccountId.DEFAULT rather than to id, so every account reads
        // and writes the same file.
        val dummyDataStore =
            AccountCacheFileDataStore(AccountId.DEFAULT, "reverse_chronological_timeline.json")
        return withContext(Dispatchers.IO) {

            val useDummyData = false

            val twitter = Twitter4JUtil.getTwitterInstance(id)

            logger.dd("start")

            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(
                twitter
            )

            val start = System.currentTimeMillis()
            // When the cached-file path is chosen but the file has no text, the code falls back to
            // the fetcher.
            val response = if (useDummyData) {
                val jsonText = dummyDataStore.loadAsString()
                if (jsonText != null) {
                    logger.dd("ダミーデータを利用する[jsonText.length=${jsonText.length}]")
                    val json = JSONObject(jsonText)
                    TweetsResponse(json, false)
                } else {
                    logger.ii("ダミーデータがないのでAPIから取得する")
                    fetcher(twitter)
                }
            } else {
                fetcher(twitter)
            }
            val tweets = response.tweets
            // The elapsed time counts from before the fetch, so it includes the API call.
            logger.ddWithElapsedTime("api call end [${info.tabKey}][${tweets.size}] elapsed[{elapsed}ms]", start)

            if (TkConfig.debugMode.value) Twitter4JUtil.dumpHttp2Info(
                twitter
            )

            // Saving the live JSON lets later cached-file runs replay this response; the text
            // saved here is also the text later passed to the background save.
            val jsonText = if (!useDummyData) {
                // 生のJSONを取得し、ダミーデータとして保存する
                val rawJSON = TwitterObjectFactory.getRawJSON(response)
                logger.dd("jsonText.length=${rawJSON?.length}")
                dummyDataStore.saveAsString(rawJSON)
                rawJSON
            } else {
                dummyDataStore.loadAsString()
            }

            logger.ddWithElapsedTime("dumpInfo gathered [${info.tabKey}] elapsed[{elapsed}ms]", start)

            // Response データ抽出
            val tweetWraps = response.tweets.mapNotNull {
                // Tweets for which fromTweet yields null are dropped; the response's users, media,
                // tweets and polls maps are passed along for building each wrap.
                TweetWrap.fromTweet(it, response.usersMap, response.mediaMap, response.tweetsMap, response.pollsMap)
            }

            // 取得結果のMERGE
            val merger = ModernPagingTweetsMerger2(logger)
            val mergeResult = merger.merge(list, pager, tweetWraps)

            // A null raw JSON only skips the save; the merge result is still returned.
            if (jsonText == null) {
                logger.ww("can't save to database because jsonText is null")
            } else {
                // ここから非同期
                coroutineScope.launch(Dispatchers.Default) {
                    // tabKey must be non-null; a null throws inside the launched coroutine, not in
                    // fetchAsync.
                    val repo = TwitterRepository(info.tabKey!!, id, logger)
                    repo.saveMergedTweetWrapData(
                        tweetWraps,
                        list,
                        jsonText
                    )
                }
            }

            logger.dd("done")

            // 他のコルーチンに実行の機会を与える
            yield()

            // The preceding yield also checks cancellation, so a cancelled caller gets a
            // CancellationException instead of this result.
            return@withContext mergeResult
        }
    }

}
