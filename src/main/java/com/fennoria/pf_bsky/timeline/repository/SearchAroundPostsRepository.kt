/*
 * Finds a target post, given by its content id, among one actor's posts. searchAsync builds a
 * user-posts pane for the actor and checks the tab database for a stored record of the post. Only
 * on a miss does it page through the actor's timeline over the network. The pane is kept in
 * mFakePaneInfo, so doSearchFromUserTimelines must run after searchAsync has set it. Callers read
 * the outcome from foundPostCid and, when the post was not found, from mLastStatus.
 */
package com.fennoria.pf_bsky.timeline.repository

import androidx.lifecycle.viewModelScope

import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.db_api.AnyStatusMap
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.timeline_repository.converter.TabRecordToListDataConverterImpl
import com.fennoria.timeline_repository.loader.TabRecordLoader
import com.fennoria.timeline_repository.repository_bsky.BlueskyTimelineRepository

import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 *  指定ステータスIDの周辺ステータスを検索
 */
internal class SearchAroundPostsRepository(
    private val context: android.content.Context,
    private val logger: MyLogger,
    private val publishProgress: suspend (Int, Int) -> Unit,
    private val tabAccountIdWIN: AccountIdWIN,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSearchTargetStatusCid: String,
    private val mUserDid: String,
) : KoinComponent {
    /**
     * Resolved lazily through Koin, with the logger passed as a parameter.
     */
    private val tabDataStore by inject<TabDataStore> { parametersOf(logger) }

    /**
     * Set by searchAsync; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var mFakePaneInfo: PaneInfoImpl
    /**
     * Last post fetched when the target was not found; stays null on a match or when nothing was
     * fetched.
     */
    var mLastStatus: FeedDefsFeedViewPost? = null
    /**
     * Holds the target cid after a database or timeline match, otherwise null.
     */
    var foundPostCid: String? = null

    private fun doSearchFromDB(key: TabKey): Boolean {
        logger.dd { "tabKey[$key], mSearchTargetNoteId[$mSearchTargetStatusCid]" }

        // A record may be stored under the bare cid or under cid plus "_" plus user did, e.g.
        // "abc" and "did:x" give "abc_did:x"; either one counts as a hit.
        val myCid = "${mSearchTargetStatusCid}_${mUserDid}"
        return tabDataStore.hasTabRecord(tabAccountIdWIN, key, mSearchTargetStatusCid, RowType.BS_STATUS)
                || tabDataStore.hasTabRecord(tabAccountIdWIN, key, myCid, RowType.BS_STATUS)
    }


    private suspend fun doSearchFromUserTimelines() {
        // One request limit per entry, so at most four timeline requests, each asking for more
        // posts than the last.
        val requestCounts = intArrayOf(10, 20, 50, 100)

        // Progress uses a scale of 6: step 1 before fetching, i + 2 (2 to 5) after each request
        // without a match, and 6 once the loop ends.
        publishProgress(6, 1)

        // 今あるキャッシュから順番にトライ
        val startMs = System.currentTimeMillis()
        logger.dd { "userId[$mUserDid] mSearchTargetNoteId[$mSearchTargetStatusCid]" }


        val tabKey = mFakePaneInfo.tabKey!!
        val tabId = tabDataStore.getTabIdOrCreate(tabAccountIdWIN, tabKey)
        val loader = TabRecordLoader(logger)
        val list = loader.loadTabRecords(mFakePaneInfo, tabId)
        logger.ddWithElapsedTime("tabId=$tabId, list=${list.size}, elapsed[{elapsed}ms]", startMs)

        val listData = LinkedList<ListData>()
        val insertedRowIdSet = HashSet<String>()

        val anyStatusMap = AnyStatusMap()

        val listDataCreatorBluesky = TabRecordToListDataConverterImpl()
        // Fills listData from the cached records; this list later supplies the paging cursor and
        // is handed to fetchAsync.
        listDataCreatorBluesky.convert(list, listData, insertedRowIdSet, anyStatusMap)

        logger.dd { "TL検索開始" }
        val tweetsAll = mutableListOf<FeedDefsFeedViewPost>()
        var lastPager: BsPager? = null
        for (i in requestCounts.indices) {
            var limit = requestCounts[i]
            logger.dd { "TL検索($i): limit=$limit" }

            // ページャタイムラインを探して BsPager を組み立てる
            val pager: BsPager = if (lastPager == null) {
                BsPager(limit, null)
            } else {
                var foundPager: BsPager? = null
                for (data in listData) {
                    val tweetPagerListData = data as? BsPagerListData ?: continue
                    if (tweetPagerListData.pager != null) {
                        foundPager = tweetPagerListData.pager
                        break
                    }
                }
                if (foundPager == null) {
                    logger.ww("次のページャが見つからないので終了")
                    break
                }
                BsPager(limit, foundPager.cursor)
            }

            val repository = BlueskyTimelineRepository(
                logger,
                pagerFragmentViewModel.lastBlueskyRequestDelegate,
                pagerFragmentViewModel.viewModelScope,
                context,
            )
            val result = repository.fetchAsync(mFakePaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN, listData)
            val tweets = result.newTweets
            tweetsAll.addAll(tweets)
            logger.dd { "TL: ${tweets.size}件" }
            // Stops as soon as a page holds the target cid; tweetsAll keeps every page fetched so
            // far.
            if (tweets.any { it.post.cid == mSearchTargetStatusCid }) {
                logger.dd { "見つかった" }
                break
            }
            // lastPager only marks that a request has already been made, so later rounds look up a
            // cursor.
            lastPager = pager
            delay(100)
            publishProgress(6, i + 2)
        }
        publishProgress(6, 6)
        yield()

        // 検索結果に応じて処理を分岐
        val foundStatus = tweetsAll.firstOrNull { it.post.cid == mSearchTargetStatusCid }
        foundPostCid = foundStatus?.post?.cid
        if (foundPostCid == null) {
            // 見つからなかった場合
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/b/search_around_posts/not_found")
            // The last post in fetch order across all pages.
            mLastStatus = tweetsAll.lastOrNull()
        } else {
            // 見つかった場合
            pagerFragmentViewModel.firebaseAnalyticsSelectItem("/b/search_around_posts/found")
        }

    }

    suspend fun searchAsync(actor: ActorDefsProfileViewBasic) {
        val fakePaneInfo = PaneInfoImpl(PaneType.BS_USER_POSTS)
        fakePaneInfo.param.screenNameWIN = actor.getScreenNameWIN()
        mFakePaneInfo = fakePaneInfo

        val tabKey = fakePaneInfo.tabKey!!
        val foundOnCache = doSearchFromDB(tabKey)
        // A database hit ends the search with full progress and makes no network request.
        if (foundOnCache) {
            logger.dd { "Found on DB: @${actor.handle},$mSearchTargetStatusCid" }
            foundPostCid = mSearchTargetStatusCid
            publishProgress(100, 100)
            return
        }
        yield()

        // Progress reaches 100/100 whether or not the timeline search found the post.
        doSearchFromUserTimelines()
        yield()
        publishProgress(100, 100)
        yield()
    }
}
