package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.getTabId
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.core_tw.mediaurldispatcher.hasMediaUrl
import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.countExcludePinnedTweet
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.core_tw.util.hasPinnedTweet
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.timeline_repository.merger.GraphQLPagingTweetsMerger

import java.util.ArrayList
import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.Paging
import twitter4j.cursor
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.graphql

/**
 * ユーザーツイートタイムライン
 */
class GraphQLUserTweetsRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) : KoinComponent {
    private val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    /*
     * タイムライン取得(/twitter/USER_TWEET - getUserTimeline)
     */
    private suspend fun fetchTimeline(
        twitter: Twitter,
        paging: Paging,
        info: PaneInfo,
        id: AccountId
    ): Triple<List<Status>, ArrayList<JsonDumpDataByLong>, String?> {

        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        val start = System.currentTimeMillis()

        val userId = if (info.param.screenName != null) {
            // for Screen name
            val screenName = info.param.screenName!!.rawValue
            val repo = TwGraphQLUserByScreenNameRepository(id, logger, screenName, lastRequestDelegate)
            val user = repo.loadAsync(true)
            delay(100) // ウェイト
            user.id
        } else {
            // for User id
            id.valueAsLong
        }

        logger.dd { "userId[$userId]" }

        val graphqlTweetsResponse = lastRequestDelegate.withProfileRateLimit("/twitter/USER_TWEET", "getUserTimeline") {
            TPTwitterAPIGate(logger).call("graphql.getUserTimeline") {
                twitter.graphql.getUserTimeline(userId, paging)
            }
        }
        val statuses = graphqlTweetsResponse.tweets as ArrayList<Status>
        val nextCursor = graphqlTweetsResponse.nextQuery?.cursor
        logger.ddWithElapsedTime(
            "api call end [${info.tabKey}][${statuses.size}] nextCursor[$nextCursor] elapsed[{elapsed}ms]",
            start
        )

        if (TkConfig.debugMode) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(statuses)
        logger.ddWithElapsedTime("dumpInfo gathered [${info.tabKey}] elapsed[{elapsed}ms]", start)

        // リツイート非表示対応
        AppCacheTwitter.getTwNoRetweetsIdsRepository(id)
            .removeRetweetsInNoRetweetsIdsTo(statuses, logger)

        // ブロック対象ツイートの除外
        AppCacheTwitter.getTwBlocksTweetIdsRepository(id)
            .removeBlockingTweetsTo(statuses, logger)

        yield()

        val filteredStatuses = filterMediaDataIfMediaTab(statuses, info)

        return Triple(filteredStatuses, dumpInfoList, nextCursor)
    }

    private fun filterMediaDataIfMediaTab(
        statuses: List<Status>,
        info: PaneInfo
    ): List<Status> {
        if (! info.param.isUserTweetMediaTab) {
            return statuses
        }
        logger.dd { "メディアタブなので filter する: size=[${statuses.size}]" }
        val filteredList = ArrayList<Status>()
        for (data in statuses) {
            val retweetedStatusOrCurrentStatus = data.getRetweetedStatusOrStatus()
            if (mediaUrlDispatcher.hasMediaUrl(retweetedStatusOrCurrentStatus)) {
                filteredList.add(data)
            }
        }
        logger.dd { "result: size=[${statuses.size} -> ${filteredList.size}]" }
        return filteredList
    }

    /*
     * 固定ツイートを除いた新規ツイートの数だけ未読位置データIDを補正する
     */
    private fun fixUnreadDidForPinnedTweet(
        newTweetsExcludePinnedTweet: Int,
        info: PaneInfo,
        id: AccountId,
        list: LinkedList<ListData>
    ) {
        logger.dd { "固定ツイートを除外した新規ツイート数[$newTweetsExcludePinnedTweet]" }
        if (newTweetsExcludePinnedTweet <= 0) {
            return
        }

        val tabId = info.getTabId(id.withTwitterInstance, tabDataStore) ?: return
        val unreadDid = tabDataStore.getUnreadDataId(tabId)
        if (unreadDid != 0L) {
            // 未読あり, 補正しない
            return
        }

        val posPrev = if (list.hasPinnedTweet()) 1 else 0
        val posCurrent = newTweetsExcludePinnedTweet + posPrev
        if (list.size < posCurrent + 1){
            return
        }

        val fixedUnreadDid = list[posCurrent].id.toLong()
        logger.dd {
            "既読位置が固定ツイート(0)なので取得したツイート数分だけ既読位置を補正する: " +
                    "新規ツイート数[$newTweetsExcludePinnedTweet], pos[$posCurrent], fixedUnreadDid[$fixedUnreadDid]"
        }
        tabDataStore.setAccountTabUnreadDataId(tabId, fixedUnreadDid)
    }

    private fun isEnablePinnedTweet(paging: Paging, info: PaneInfo): Boolean {
        if (! TPConfig.showPinnedTweets.value) {
            logger.dd { "固定ツイート表示しないので取得しない" }
            return false
        }
        if (info.type == PaneType.TW_USER_TWEET) {
            if (paging.maxId != -1L) {
                logger.dd { "「下側のデータ取得」なので固定ツイート取得除外" }
                return false
            } else {
                logger.dd { "「初期ロード」または「上側のデータ取得」なので固定ツイートを取得する" }
                return true
            }
        } else {
            logger.dd { "固定ツイート対象外" }
            return false
        }
    }

    /*
     * タイムライン取得とマージ
     */
    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        id: AccountId,
        list: LinkedList<ListData>
    ): Pair<MergeResult<Status>, Status?> = withContext(Dispatchers.IO) {

        val twitter = Twitter4JUtil.getTwitterInstance(id)
        val newTweetsExcludePinnedTweetBeforeFetch = list.countExcludePinnedTweet()

        RTimelineFetchCountChecker(logger).throwWhenFetchCountExceeded()
        val timelineDeferred = async {
            logger.dd { "timeline fetch start" }
            val result = fetchTimeline(twitter, paging, info, id)
            logger.dd { "timeline fetch done" }
            RTimelineFetchCountChecker(logger).countUpOfDay()
            result
        }

        val pinnedTweetDeferred =
            if (isEnablePinnedTweet(paging, info)) {
                // 固定ツイートは取得しない(常に null)
                async<Status?> {
                    null
                }
            } else {
                null
            }

        val (statuses, dumpInfoList, nextCursor) = timelineDeferred.await()
        val pinnedTweet = pinnedTweetDeferred?.await()

        logger.dd { "fetch done" }

        // マージ処理
        val merger = GraphQLPagingTweetsMerger(logger)
        val start = System.currentTimeMillis()
        val mergeResult = merger.merge(list, paging, statuses, nextCursor)
        lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - start

        // 自動更新時の永続化対応
        RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, lastRequestDelegate.autoUpdateMode) {
            TwitterRepository(info.tabKey!!, id, logger, lastRequestDelegate)
                .saveMergedData(statuses, list, dumpInfoList, RowType.STATUS)
        }

        // 既読位置を補正
        val newTweetsExcludePinnedTweet = list.countExcludePinnedTweet() - newTweetsExcludePinnedTweetBeforeFetch
        fixUnreadDidForPinnedTweet(newTweetsExcludePinnedTweet, info, id, list)

        logger.dd { "done" }
        yield()

        return@withContext Pair(mergeResult, pinnedTweet)
    }
}
