/*
 * Loads up to 30 of the current account's own posts and replies over the network behind a progress
 * dialog, then lists them in a selection dialog. The picked post becomes the compose activity's
 * reply target. Control runs from the public showPostSelectMenu() through the private list
 * overload to linkToFeed, and all state written lives on the activity.
 */
package com.fennoria.compose_bsky.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.compose.presenter.ShowLinkToOtherStatusMenuDelegate
import com.fennoria.compose_bsky.BlueskyPostComposeActivity
import com.fennoria.compose_bsky.toFakeStatusImpl
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SSUtil
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetAuthorFeedRequest
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

internal class ShowLinkToOtherPostMenuPresenter(private val activity: BlueskyPostComposeActivity) {
    private val logger: MyLogger by lazy {
        activity.logger
    }

    /**
     * A null post is ignored. Otherwise the reply uri is set and the post is cached under that uri
     * before the reply list is rebuilt in the activity's lifecycle scope.
     */
    private fun linkToFeed(post: FeedDefsFeedViewPost?) {
        if (post==null) return
        activity.mReplyData.inReplyToPostUri = post.post.uri
        BlueskyDBCache.sBsUriToPostCache.put(post.post.uri!!, post.post)
        activity.lifecycleScope.launch {
            activity.setupReplyStatusList()
        }
    }

    fun showPostSelectMenu() {
        val activity = activity
        activity.lifecycleScope.launch {

            try {
                logger.dd("ロード開始")

                val feedsReply = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        val account = activity.accountRepository
                            .getAccounts().firstOrNull { it.screenNameWIN == activity.mScreenNameWIN } ?: throw IllegalStateException("invalid screen name [${activity.mScreenNameWIN}]")

                        val delegate = LastBlueskyRequestDelegate(logger)
                        delegate.withProfile("/b/getAuthorFeed", "getAuthorFeed") {
                            Bsky4JUtil.executeWithAutoRetry(account.accountIdWIN, logger) { client ->
                                val service = client.bluesky.feed()
                                val request = FeedGetAuthorFeedRequest(
                                    authorization = client.accessJwt,
                                ).apply {
                                    // The actor is the account itself, so the dialog offers only
                                    // the user's own posts.
                                    actor = account.accountId.rawValue
                                    limit = 30
                                    // A null cursor requests the first page only; no further pages
                                    // are fetched.
                                    cursor = null
                                    filter = FeedGetAuthorFeedRequest.Filter.PostsWithReplies
                                }
                                service.getAuthorFeed(request)
                            }
                        }
                    }
                }
                val feeds = feedsReply.data.feed
                // An empty feed shows a failure toast instead of opening an empty dialog.
                if (feeds.isEmpty()) {
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    logger.dd("ロード完了 [${feeds.size}]")
                    showPostSelectMenu(feeds)
                }
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }

        }
    }

    private fun showPostSelectMenu(loadedList: List<FeedDefsFeedViewPost>) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(
            SSUtil.replaceToBlueskyStyle(
                activity,
                R.string.select_tweet_to_link_to
            )
        )

        // Each fake status is built from its index in loadedList, and the LinkedList keeps that
        // order. A row's position in statuses is therefore also its position in loadedList.
        val fakeList = loadedList.mapIndexed { index, it -> StatusListData(it.toFakeStatusImpl(index)) }
        val statuses = LinkedList(fakeList)

        ShowLinkToOtherStatusMenuDelegate(logger).showStatusSelectMenu(activity, builder, statuses) { listData ->
            // listData から status を探す
            val index = statuses.indexOf(listData)
            // For example, picking the third row gives index 2, which resolves to loadedList[2].
            // When indexOf returns -1, status is null and the error toast is shown.
            val status = if (index in loadedList.indices) loadedList[index] else null
            if (status == null) {
                logger.ee("status is null")
                Toast.makeText(activity, "Status is null", Toast.LENGTH_SHORT).show()
            } else {
                linkToFeed(status)
            }
        }
    }

}
