/*
 * Loads the posts that newly appended notification items refer to, using a notification post
 * fetcher bound to this view model; any failure is logged and halts further complementation.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_bsky.timeline.fetcher.BlueskyPostsInNotificationFetcher

/** 追加した通知リストから投稿を補完取得 */
internal suspend fun BsTimelineViewModel.loadPostsInNotificationsForPager(
    newItems: List<ListData>,
) {
    try {
        logger.dd { "ポスト補完取得開始(Pager): ${newItems.size}" }
        val postsInNotificationFetcher =
            BlueskyPostsInNotificationFetcher(this@loadPostsInNotificationsForPager)
        postsInNotificationFetcher.loadPostsInNotifications(newItems)
    } catch (e: Exception) {
        logger.ee(e)
        // The flag stays set until the next launch of complementation clears it.
        stopNotificationComplementationFetcher = true
    }
}
