/*
 * Finds the posts that like and repost notifications point to but that are missing from the shared
 * CID-to-post cache, fetches them from Bluesky in batches, stores them in that cache and asks the
 * lazy column to redraw. The public entry points take list items, either all of them or a window
 * of about ten around the saved scroll position, and keep only notification items. Loading then
 * runs in a coroutine on the view model's scope on the IO dispatcher, so the entry point returns
 * without waiting for the network. Any exception is logged, and the batches after it are skipped.
 */
package com.fennoria.pf_bsky.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.notification
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Stats
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.LazyColumnScrollInfoUseCase
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostsRequest
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

// Blueskyの通知（いいね・リポスト）の対象ポストのうち未キャッシュのものを読み込む
class BlueskyPostsInNotificationFetcher(
    private val lazyColumnViewModel: LazyColumnViewModel
) : KoinComponent {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = lazyColumnViewModel.pagerFragmentViewModel
    private val logger: MyLogger = pagerFragmentViewModel.logger

    /**
     * Only like and repost notifications yield a URI, and only when their subject's cid has no
     * cached post, so a post already in the cache is never requested again.
     */
    private suspend fun startToLoadPostsInNotificationsIn(notifications: List<NotificationListNotificationsNotification>) {
        val postUris = arrayListOf<String>()
        notifications.forEach { notification ->
            when (notification.reason) {
                "like" -> {
                    val uri = notification.record.asFeedLike?.subject?.let {
                        if (BlueskyDBCache.sBsCidToPostCache[it.cid] == null) {
                            it.uri
                        } else {
                            null
                        }
                    }
                    uri
                }

                "repost" -> {
                    val uri = notification.record.asFeedRepost?.subject?.let {
                        if (BlueskyDBCache.sBsCidToPostCache[it.cid] == null) {
                            it.uri
                        } else {
                            null
                        }
                    }
                    uri
                }

                "reply" -> {
                    null
                }

                "quote" -> {
                    null
                }

                "mention" -> {
                    null
                }

                "follow" -> {
                    null
                }

                else -> {
                    null
                }
            }?.let {
                // URIs outside the post collection are dropped, since they are not posts for
                // getPosts to return.
                if (it.contains("app.bsky.feed.post")) {
                    postUris.add(it)
                }
            }
        }
        // Several people liking the same post give the same URI, e.g. five likes of one post
        // become one entry here.
        val distinctPostUris = postUris.distinct()
        logger.dd { "補完対象のポスト: postUris: ${postUris.size} -> ${distinctPostUris.size}" }
        // Each batch is its own getPosts request; 45 URIs become batches of 20, 20 and 5.
        distinctPostUris.chunked(20).forEach { postUrisPart ->
            Stats.useNetworkConnection {
                logger.dd {
                    "screenName[@" + pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName + "], " +
                        "accountId[" + pagerFragmentViewModel.tabAccountIdWIN.accountId + "]"
                }
                val lastRequestToTimeline = LastBlueskyRequestDelegate(logger)
                val requestName = "getPosts"
                val endpoint = "/b/getPosts"
                lastRequestToTimeline.withProfile(endpoint, requestName) {
                    Bsky4JUtil.executeWithAutoRetry(
                        pagerFragmentViewModel.tabAccountIdWIN,
                        logger
                    ) { client ->
                        val feedResource = client.bluesky.feed()
                        val feedGetPostsRequest = FeedGetPostsRequest(client.authProvider).also {
                            it.uris = postUrisPart
                        }
                        val response = feedResource.getPosts(feedGetPostsRequest)
                        logger.dd { "loaded posts: ${response.data.posts.size}" }
                        // The cache is keyed by cid, matching the check made when collecting URIs;
                        // posts with no cid are not cached.
                        response.data.posts.forEach { post ->
                            post.cid?.let {
                                BlueskyDBCache.sBsCidToPostCache.put(it, post)
                            }
                        }
                        // Redrawing after each batch lets loaded posts appear before the later
                        // batches finish.
                        lazyColumnViewModel.redraw()
                    }
                }
            }
        }
    }

    private suspend fun loadPostsInNotificationsAroundIndex(
        list: List<ListData>,
        index: Int,
        count: Int,
    ) {
        // The window is clamped to the list: index 7 with count 10 gives items 2..12. An index of
        // -1 gives 0..4, and an empty list gives the empty range 0..-1.
        val sublistForMove = list.slice(
            (index - count / 2).coerceAtLeast(0)..(index + count / 2).coerceAtMost(list.size - 1)
        )
        loadPostsInNotifications(sublistForMove)
    }

    suspend fun loadPostsInNotifications(list: List<ListData>) {
        lazyColumnViewModel.withRefreshing {
            // Items that are not notifications, or have a null notification, are skipped.
            val targetNotifications = list.mapNotNull {
                it as? BsNotificationListData
            }.mapNotNull {
                it.notification
            }
            loadPostsInNotifications(targetNotifications)
        }
    }

    suspend fun loadPostsInNotificationsAroundCursor(
        list: List<ListData>,
    ) {
        val firstItemCid = LazyColumnScrollInfoUseCase(pagerFragmentViewModel).loadScrollInfo()
        // This is -1 when no item has the saved id, so the window falls back to the top of the
        // list.
        val firstItemIndex = list.indexOfFirst { it.id == firstItemCid }
        logger.dd { "firstItemIndex[$firstItemIndex], firstItemCid[$firstItemCid]" }
        loadPostsInNotificationsAroundIndex(
            list = list,
            index = firstItemIndex,
            count = 10
        )
    }

    private fun loadPostsInNotifications(notifications: List<NotificationListNotificationsNotification>) {
        // The launched job is not awaited, so the caller and withRefreshing return before loading
        // ends.
        lazyColumnViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    startToLoadPostsInNotificationsIn(notifications)
                } catch (e: Exception) {
                    logger.ee(e)
                }
            }
        }
    }
}
