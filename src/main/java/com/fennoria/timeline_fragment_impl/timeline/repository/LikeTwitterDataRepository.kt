/*
 * Loads the liked tweets shown in a pane in one of two ways. The plain path calls the favorites
 * endpoint with a Paging on the IO dispatcher and wraps the call in the view model's profiled
 * request. It then saves the returned statuses to the database under the pane's tab key and cache
 * filename before returning them. The ordered path hands a lambda to
 * OrderedTwitterDataRepositoryDelegate, which supplies the Twitter client. The lambda resolves a
 * user id, fetches liked tweet ids with a pagination token, and turns them into full statuses
 * paired with the next token.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import android.content.Context
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.getLikedTweets
import twitter4j.getUsersBy
import java.util.LinkedList

class LikeTwitterDataRepository(private val context: Context, private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {

    @Throws(TwitterException::class)
    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        accountId: AccountId
    ): List<Status> = withContext(Dispatchers.IO) {
        val twitter = CoroutineUtil.getTwitterInstance(accountId)
        val task = "likes"

        logger.dd("$task fetch start")
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }
        val timeStartMilliSec = System.currentTimeMillis()
        // With no screen name in the pane parameters, the favorites of the authenticated account
        // are fetched; otherwise those of the named user.
        val list = pagerFragmentViewModel.requestWithProfile("/twitter/FAVORITE", "getFavorites") {
            val screenName = info.param.screenName
            if (screenName == null) {
                twitter.getFavorites(paging)
            } else {
                twitter.getFavorites(screenName, paging)
            }
        }
        logger.ddWithElapsedTime("api call end [${info.tabKey}][${list.size}] elapsed[{elapsed}ms]", timeStartMilliSec)
        // In debug mode the HTTP/2 state is dumped both before and after the request.
        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        // ★ 保存
        TwitterRepository(context, info.tabKey, accountId).saveToDatabase(list, info.cacheFilename)

        logger.dd("$task fetch done")

        // yield gives other coroutines a turn and throws if this coroutine has been cancelled, so
        // a cancelled fetch never returns its list, though the save above has already run.
        yield()
        list
    }

    // Fetches likes in the order they were liked
    @Throws(TwitterException::class)
    suspend fun fetchAsyncWithLikedOrder(
        info: PaneInfo,
        maxResults: Int,
        paginationToken: String?,
        accountId: AccountId,
        oldListData: LinkedList<ListData>
    ): MergeResult {
        return OrderedTwitterDataRepositoryDelegate(logger)
            .fetchAsync(info, paginationToken, accountId, oldListData) { twitter ->

                pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/OrderedLikes")

                // Resolve the target user id
                var userId = accountId.value
                info.param.screenName?.let { screenName ->
                    logger.dd(" user fetch by screen name[$screenName]")
                    val userList = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("getUsersBy", false) {
                        twitter.getUsersBy(arrayOf(screenName), null, null, "")
                    }
                    logger.dd(" user fetch done")
                    // If no user matches the screen name, the pane gets an empty page and the likes
                    // request is never sent.
                    userId = userList.users.firstOrNull()?.id ?: return@fetchAsync Pair(emptyList(), null)
                }

                logger.dd(" liked tweets fetch start")
                val likedTweets = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("getLikedTweets") {
                    twitter.getLikedTweets(userId, maxResults = maxResults, paginationToken = paginationToken)
                }
                logger.dd(" liked tweets fetch done")

                // Only ids are taken from the likes response; the full statuses come from the
                // separate lookup that follows.
                val likedTweetIds = likedTweets.tweets.map { it.id }.toLongArray()
                val likedList = TwitterRepository.lookupByTweetIds(likedTweetIds, twitter, logger, pagerFragmentViewModel.lastTwitterRequestDelegate)

                // When the response has no meta block, the next token is null.
                Pair(likedList, likedTweets.meta?.nextToken)
            }
    }

}
