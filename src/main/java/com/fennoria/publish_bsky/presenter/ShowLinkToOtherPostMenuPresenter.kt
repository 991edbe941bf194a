/*
 * Lets the user pick one of their own recent Bluesky posts and set it as the reply target of the
 * compose activity. The public showPostSelectMenu loads the first page of the matching account's
 * author feed behind a progress dialog. The private overload then turns those posts into universal
 * posts and shows a selection dialog. The chosen post's URI goes into the activity's reply data,
 * the post is cached by URI, and the activity rebuilds its reply list.
 */
package com.fennoria.publish_bsky.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.toUniversalPost
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.BlueskyPostComposeActivity
import com.fennoria.publish_common.presenter.ShowLinkToOtherUniversalPostMenuDialogFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SSUtil
import kotlinx.coroutines.launch
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetAuthorFeedRequest
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import java.util.LinkedList

class ShowLinkToOtherPostMenuPresenter (private val activity: BlueskyPostComposeActivity) {
    private val logger by lazy { activity.logger }

    private fun linkToFeed(post: FeedDefsFeedViewPost?) {
        if (post == null) return
        // The post is written into the shared URI cache before the coroutine that calls
        // setupReplyStatusList is launched.
        activity.mReplyData.inReplyToPostUri = post.post.uri
        BlueskyDBCache.sBsUriToPostCache.put(post.post.uri!!, post.post)

        activity.lifecycleScope.launch {
            // 返信先の情報を再取得
            activity.setupReplyStatusList()
        }
    }

    private fun showPostSelectMenu(fetchedFeeds: List<FeedDefsFeedViewPost>) {
        // The list keeps the order of fetchedFeeds, so a dialog item's position maps back to its
        // raw post; clicking the third item gives index 2 and fetchedFeeds[2].
        val tpFeeds = LinkedList(fetchedFeeds.map { it.toUniversalPost(activity.myAccountIdWIN.accountId) })
        val items = ShowLinkToOtherUniversalPostMenuDialogFragment.newInstance(
            SSUtil.replaceToBlueskyStyle(activity, R.string.select_tweet_to_link_to),
            tpFeeds
        ) { clickedItem ->
            val index = tpFeeds.indexOf(clickedItem)
            // indexOf returns -1 when no equal item is found, and that fails the range check, so
            // feed becomes null and the error toast is shown.
            val feed = if (index in 0 until fetchedFeeds.size) fetchedFeeds[index] else null
            if (feed == null) {
                logger.ee("status is null")
                Toast.makeText(activity, "Status is null", Toast.LENGTH_SHORT).show()
            } else {
                linkToFeed(feed)
            }
        }
        items.show(activity.supportFragmentManager, "ShowLinkToOtherStatusMenuDialogFragment")
    }

    fun showPostSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                logger.dd { "ロード開始" }
                // Any failure in this block, including error() when no account has the activity's
                // screen name, is handled by the catch below.
                val feeds = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val account = activity.accountRepository.accounts.firstOrNull {
                            it.screenNameWIN == activity.mScreenNameWIN
                        } ?: error("invalid screen name [${activity.mScreenNameWIN}]")
                        val requestDelegate = LastBlueskyRequestDelegate(logger)
                        requestDelegate.withProfile("/b/getAuthorFeed", "getAuthorFeed") {
                            Bsky4JUtil.executeWithAutoRetry(account.accountIdWIN, logger) { bsky4jClient ->
                                bsky4jClient.bluesky.feed().getAuthorFeed(
                                    FeedGetAuthorFeedRequest(bsky4jClient.authProvider).also { request ->
                                        request.actor = account.accountId.rawValue
                                        // Only the newest page is requested: at most 30 posts, no
                                        // cursor, and replies included.
                                        request.limit = 30
                                        request.cursor = null
                                        request.filter = FeedGetAuthorFeedRequest.Filter.PostsWithReplies
                                    }
                                )
                            }
                        }
                    }
                }.data.feed
                // An empty feed is reported as a failure and no dialog is opened.
                if (feeds.isEmpty()) {
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                logger.dd { "ロード完了 [${feeds.size}]" }
                showPostSelectMenu(feeds)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }
        }
    }
}
