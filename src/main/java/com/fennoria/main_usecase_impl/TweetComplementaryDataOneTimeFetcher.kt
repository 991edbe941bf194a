/*
 * Fetches supplementary tweet data (metrics, media, polls and, when the link area is on, URL
 * entities) in one batched Twitter API v2 request, stores it in AppCache and hands it to the
 * current timeline fragment. fetchOneTime is the entry point: it filters ids through
 * removeRecentlyUpdatedTweets, then on the IO dispatcher snapshots the local cache, calls
 * fetchComplementaryMap, writes the tweet and link caches, and records failed link completions
 * through retryLinkComplementingFailedUrls. That last step fills the instance list
 * retryTargetTweetIds, which fetchOneTime returns. Per-tweet request counters live in the injected
 * parent and per-URL retry state lives in AppCache, so both persist beyond a single instance.
 */
package com.fennoria.main_usecase_impl

import android.os.Handler
import android.os.Looper
import android.util.LongSparseArray

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.repository.TwStatusRepository
import com.fennoria.core_tw.util.LinkAreaDelegate
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.headingText

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.LinkComplementaryData
import twitter4j.TweetComplementaryData
import twitter4j.TweetComplementaryDataUtil
import twitter4j.v2

@Suppress("PrivatePropertyName")
class TweetComplementaryDataOneTimeFetcher(internal val activity: FennoRiaInterface)
    : KoinComponent {

    companion object {
        private var sRunCount = 0
        /**
         * A URL's retry count goes 1, 2, 3 on its first three failures and is queued each time;
         * the next failure finds count >= 3 and marks it STOP instead.
         */
        private const val RETRY_COUNT_MAX = 3
        /**
         * Age limit for a cached supplement: an entry updated 2500 ms ago is kept, one updated
         * 3500 ms ago is fetched again.
         */
        private const val CACHE_ENTRY_TTL_MS = 3000
    }

    /**
     * Cast to TweetComplementaryDataFetcherImpl in removeRecentlyUpdatedTweets to reach the
     * per-tweet request counters, so any other bound implementation fails there with
     * ClassCastException.
     */
    private val parent: TweetComplementaryDataFetcher by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    private val runCount: Int

    init {
        // The shared counter gives each instance a sequence number that only appears in the log
        // prefix.
        runCount = ++sRunCount
    }

    private val logger by lazy {
        MyLogger("[TweetComplementaryDataOneTimeFetcher#$runCount]: ")
    }

    /**
     * Requests all ids in a single getTweets call. Entities are asked for only when the link area
     * is enabled, because link data is built from them; otherwise the link map is empty. Returns
     * tweet-id-keyed results plus a URL-keyed link map.
     */
    internal suspend fun fetchComplementaryMap(targetTweetIds: LongArray): Pair<LongSparseArray<TweetComplementaryData>, Map<String, LinkComplementaryData>> {

        firebaseAnalytics.selectItem("/twitter/v2/tweets")

        val startTime = System.currentTimeMillis()
        val twitter = Twitter4JUtil.getTwitterInstance(AccountId.DEFAULT)
        val v2Apis = Stats.useNetworkConnection {
            twitter.v2.getTweets(
                *targetTweetIds.copyOf(),
                mediaFields = "duration_ms,height,media_key,preview_image_url,public_metrics,type,url,width,alt_text,variants",
                placeFields = null,
                pollFields = "duration_minutes,end_datetime,id,options,voting_status",
                tweetFields = if (TPConfig.showLinkArea.value) {
                    "id,public_metrics,entities"
                } else {
                    "id,public_metrics"
                },
                userFields = null,
                expansions = "attachments.poll_ids,attachments.media_keys"
            )
        }
        val results = TweetComplementaryDataUtil.toTweetComplementaryDataArray(v2Apis)
        logger.dWithElapsedTime("補完データ取得[${results.size()}] [{elapsed}ms]", startTime)

        val linkComplementaryDataMap =
            if (TPConfig.showLinkArea.value) {
                LinkAreaDelegate.toLinkComplementaryDataArray(v2Apis)
            } else {
                emptyMap()
            }
        return Pair(results, linkComplementaryDataMap)
    }

    /**
     * Returns retryTargetTweetIds even on the early exit, so callers always receive the link-retry
     * queue.
     */
    suspend fun fetchOneTime(targetTweetIds: LongArray): ArrayList<Long> {
        val ids = removeRecentlyUpdatedTweets(targetTweetIds)
        logger.d("===== 一定期間 未取得のレコード[${ids.size} / ${targetTweetIds.size}]")

        if (ids.isEmpty()) {
            return retryTargetTweetIds
        }

        // The local-cache snapshot is taken before the network fetch overwrites the cache, so
        // resultsByLocalCache holds the old values and results the new ones; the fragment receives
        // both.
        val (resultsByLocalCache, results) = withContext(Dispatchers.IO) {
            val resultsByLocalCache = LongSparseArray<TweetComplementaryData>()
            ids.forEach {
                val cached = AppCache.sTweetComplementaryDataCache.get(it)
                if (cached != null) {
                    resultsByLocalCache.put(it, cached)
                }
            }

            val (results, linkComplementaryDataMap) = fetchComplementaryMap(ids)

            // 補完データを AppCache に登録
            val getResultSize = results.size()
            for (i in 0 until getResultSize) {
                val key = results.keyAt(i)
                val complementaryData = results.get(key)
                // Stored under the data's own tweetId rather than the sparse-array key.
                AppCache.sTweetComplementaryDataCache.put(complementaryData.tweetId, complementaryData)
            }
            // リンク補完結果をマージして登録
            if (TPConfig.showLinkArea.value) {
                // Each fetched entry is merged with any existing cache entry for the same URL
                // instead of replacing it; the !! holds because the key comes from the map's own
                // key set.
                for (urlStrFromUrlEntity in linkComplementaryDataMap.keys) {
                    val oldLinkComplementaryData = AppCache.sLinkComplementaryDataCache.get(urlStrFromUrlEntity)
                    val newLinkComplementaryData =
                        LinkAreaDelegate.merge(oldLinkComplementaryData, linkComplementaryDataMap[urlStrFromUrlEntity]!!)
                    AppCache.sLinkComplementaryDataCache.put(urlStrFromUrlEntity, newLinkComplementaryData)
                }
            }

            // リンク補完失敗したURLをリトライ対象に追加
            retryLinkComplementingFailedUrls(
                ids,
                linkComplementaryDataMap,
                activity
            )
            Pair(resultsByLocalCache, results)
        }

        delay(500)

        // 現在のフラグメント（タイムライン）に通知
        activity.getCurrentFragmentAs(TimelineFragmentInterface::class.java)
            ?.notifyWithComplementaryMap(resultsByLocalCache, results)
        // Clears the loading marker only after the fragment has been notified.
        Stats.sRunningTaskSet -= "TweetComplementaryDataFetcher.loading"

        logger.d("===== done[next reserved=${parent.targetIdsCount}]")
        return retryTargetTweetIds
    }

    /**
     * Adds a status heading to log lines only in debug mode; otherwise it returns an empty string
     * and skips the status-cache lookup.
     */
    private fun headingText(statusId: Long): String {
        return if (TkConfig.debugMode) {
            val cached = DBCache.sStatusCache[statusId]
            if (cached != null) {
                " (${cached.headingText()})"
            } else {
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Filled by retryLinkComplementingFailedUrls and handed back by fetchOneTime.
     */
    private val retryTargetTweetIds = arrayListOf<Long>()
    /**
     * Every id has its continuous request counter incremented and timestamped, including ids that
     * end up skipped. The checks run in order: counter limit, then cache miss, then cache age.
     */
    private fun removeRecentlyUpdatedTweets(ids: LongArray): LongArray {

        if (ids.isEmpty()) {
            return longArrayOf()
        }

        var invalidCount = 0
        var notCachedCount = 0
        var cachedOutCount = 0
        var cachedInCount = 0
        val needComplementIds = arrayListOf<Long>()

        val now = System.currentTimeMillis()

        for (tweetId in ids) {
            val complementList = AppCache.sTweetComplementaryDataCache.get(tweetId)

            val r = (parent as TweetComplementaryDataFetcherImpl).getContinuousRequestCountOf(tweetId)
            r.requestCount++
            r.lastRequestAt = System.currentTimeMillis()

            // The counter limit wins: a tweet whose count reaches 10 is dropped even if it has
            // never been cached.
            if (r.requestCount >= 10) {
                invalidCount++
                logger.d("removeRecentlyUpdatedTweets: [$tweetId][$r]: 回数超過${headingText(tweetId)}")
            } else if (complementList == null) {
                notCachedCount++
                logger.d("removeRecentlyUpdatedTweets: [$tweetId][$r]: 未キャッシュ${headingText(tweetId)}")
                needComplementIds.add(tweetId)
            } else {
                // The comparison is strict, so an entry exactly 3000 ms old still counts as fresh.
                if (now - complementList.updatedAt > CACHE_ENTRY_TTL_MS) {
                    cachedOutCount++
                    logger.d("removeRecentlyUpdatedTweets: [$tweetId][$r]: キャッシュ期間超過${headingText(tweetId)}")
                    needComplementIds.add(tweetId)
                } else {
                    cachedInCount++
                    logger.d("removeRecentlyUpdatedTweets: [$tweetId][$r]: キャッシュ期間内${headingText(tweetId)}")
                }
            }
        }
        logger.d("removeRecentlyUpdatedTweets: 対象id=${ids.size}, 回数超過=$invalidCount, 非キャッシュ=$notCachedCount, キャッシュ(期間超過)=$cachedOutCount, キャッシュ(期間内)=$cachedInCount")
        return needComplementIds.toLongArray()
    }

    /**
     * Only tweets present in the local status cache with the link area enabled are checked, and
     * only against their first link URL. A link succeeds only with an image and a non-empty title.
     * Failures are keyed by URL, so tweets sharing a URL collapse to the last tweet id seen.
     */
    internal fun retryLinkComplementingFailedUrls(
        targetIds: LongArray,
        linkComplementaryDataMap: Map<String, LinkComplementaryData>,
        tpi: FennoRiaInterface
    ) {
        val targets = HashMap<String, Long>()
        val repository = TwStatusRepository(logger)
        targetIds.forEachIndexed { index, it ->
            val cachedStatus = repository.getFromLocalCache(it) ?: return@forEachIndexed

            if (!LinkAreaDelegate.isEnableLinkArea(cachedStatus)) {
                return@forEachIndexed
            }

            val firstLinkUrl = LinkAreaDelegate.getFirstLinkUrl(cachedStatus)!!

            val userName = cachedStatus.user?.screenName ?: ""
            val statusText = "@$userName ${cachedStatus.headingText()}"

            val linkComplementaryData = linkComplementaryDataMap[firstLinkUrl]

            val image = linkComplementaryData?.imageUrl
            val title = linkComplementaryData?.title
            // Title without image, or neither, is treated as a failure; the two cases differ only
            // in the log text.
            if (image != null && ((title?.length ?: 0) >= 1)) {
                // 成功扱いとする
            } else {
                // 失敗は全てリトライ対象
                val latestText = if (image == null && (title?.length ?: 0) >= 1) {
                    "] -> タイトルのみ"
                } else {
                    "] -> 画像もタイトルも取れない"
                }

                logger.d("retryLinkComplementingFailedUrls: ${index}: [$it] $statusText [$firstLinkUrl$latestText")
                targets[firstLinkUrl] = it
            }
        }

        // targets からリトライ対象へ移動
        val notifyTargetTweetIdsForDebug = arrayListOf<Long>()

        // Runs per-URL retry state in AppCache.sLinkComplementRetryInfoMap: an unknown URL starts
        // at count 1 with RETRY, a known one below the maximum is incremented, and both queue the
        // tweet id. At the maximum the URL is set to STOP and not queued.
        targets.keys.forEach { key ->
            val chainedReplyId = targets[key]!!

            val info = AppCache.sLinkComplementRetryInfoMap.get(key)

            if (info == null) {
                // 新規リトライ
                AppCache.sLinkComplementRetryInfoMap.put(key, AppCache.RetryInfo(1, AppCache.RetryInfo.Status.RETRY))
                logger.d("retryLinkComplementingFailedUrls: $key: リトライ対象[1]")
                retryTargetTweetIds.add(chainedReplyId)

            } else {
                if (info.retryCount >= RETRY_COUNT_MAX) {
                    // リトライ終了
                    info.status = AppCache.RetryInfo.Status.STOP
                    AppCache.sLinkComplementRetryInfoMap.put(key, info)
                    logger.d("retryLinkComplementingFailedUrls: $key: リトライ終了: ${info.retryCount}")

                } else {
                    // もう一度リトライ
                    info.retryCount++
                    AppCache.sLinkComplementRetryInfoMap.put(key, info)
                    logger.d("retryLinkComplementingFailedUrls: $key: リトライ対象[${info.retryCount}]")
                    retryTargetTweetIds.add(chainedReplyId)
                }
            }

            // Stopped URLs are added here too, so debug redraws include them.
            notifyTargetTweetIdsForDebug.add(chainedReplyId)
        }

        if (TkConfig.debugMode && notifyTargetTweetIdsForDebug.isNotEmpty()) {
            // デバッグモードの場合は再描画する
            Handler(Looper.getMainLooper()).post {
                val fragment = tpi.getCurrentFragmentAs(TimelineFragmentInterface::class.java)

                for (completeChainedReplyId in notifyTargetTweetIdsForDebug) {
                    if (fragment != null) {
                        for (i in 0 until (fragment.viewModel?.statusListSize ?: 0)) {
                            val status = fragment.viewModel?.getStatusList(i)
                            // Status list ids are strings, so the numeric tweet id is converted
                            // before comparing.
                            if (status?.id == completeChainedReplyId.toString()) {
                                // update
                                fragment.notifyItemChangedDirect(i)
                                logger.d("retryLinkComplementingFailedUrls: デバッグ用に再描画: $i")
                            }
                        }
                    }
                }
            }
        }
    }
}
