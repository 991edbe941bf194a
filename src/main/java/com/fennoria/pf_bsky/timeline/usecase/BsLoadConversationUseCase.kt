/*
 * Loads a Bluesky post into the timeline view model and can then replace it with its whole reply
 * thread. loadConversation first fetches and shows the single post, so something is on screen even
 * if the thread request fails. When asked, it then fetches the thread and flattens it through
 * traverseThread into a list where each item carries an indent level. A missing parameter, a
 * missing post or an exception is reported through the pager view model and ends the load early.
 */
package com.fennoria.pf_bsky.timeline.usecase

import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.headingText
import com.fennoria.core_bsky.repository.BsGetPostRepository
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_bsky.timeline.repository.BsGetPostThreadRepository
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsThreadUnion
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsThreadViewPost

class BsLoadConversationUseCase(
    private val viewModel: BsTimelineFragmentViewModel,
) {
    private val logger = viewModel.logger
    private val pagerFragmentViewModel = viewModel.pagerFragmentViewModel

    /**
     * With isAppendReplyChain false, only the single post stays shown. With true, the thread
     * replaces it, but the single post remains if the thread fetch throws.
     */
    suspend fun loadConversation(isAppendReplyChain: Boolean) {
        val postUri = viewModel.paneInfo.param.postUri
        if (postUri == null) {
            logger.ww("postUri is null")
            pagerFragmentViewModel.showSnackbarOrToast("invalid parameter: postUri is null")
            return
        }
        logger.dd { "postUri: $postUri" }

        // 単一postをまずは表示
        val status = try {
            BsGetPostRepository(pagerFragmentViewModel.tabAccountIdWIN, logger)
                .loadFromCacheOrAPI(postUri)
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
            return
        }
        if (status == null) {
            logger.ee("status is null")
            pagerFragmentViewModel.showSnackbarOrToast("status is null")
            return
        }
        // The post is wrapped in a new feed view post so it matches the list item type that the
        // thread items use.
        viewModel.replaceItems(listOf(BsStatusListData(FeedDefsFeedViewPost().also { it.post = status })))

        // thread取得
        if (isAppendReplyChain.not()) {
            return
        }

        try {
            val response = BsGetPostThreadRepository(pagerFragmentViewModel.tabAccountIdWIN, logger).loadAsync(postUri)
            val list = mutableListOf<BsStatusListData>()
            // Depth starts at 0 for the requested post. Ancestors get negative levels and replies
            // get positive ones.
            traverseThread(response, list, 0)
            logger.dd { "posts.size: ${list.size}" }
            logger.dd { "list.size: ${list.size}" }
            viewModel.replaceItems(list)
        } catch (e: Exception) {
            logger.ee(e)
            pagerFragmentViewModel.handleException(e)
        }
    }

    /**
     * This is a depth-first walk. The parent chain is added before the node and replies after it,
     * so the list reads top-down in conversation order. For example, a grandparent, a parent, the
     * target and two direct replies produce indents -2, -1, 0, 1 and 1. Nodes that are not thread
     * view posts are skipped together with their subtrees.
     */
    private fun traverseThread(
        thread: FeedDefsThreadUnion,
        list: MutableList<BsStatusListData>,
        depth: Int,
    ) {
        // threadは再帰的に n1.post, n1.replies=[n2]. n2.post, n2.replies=[n3]. のような形のNode構造になっている
        // parentを先にtraverseしてから(再帰してから)自分を追加し、その後repliesをtraverseすることで表示順を保っている

        @Suppress("USELESS_CAST")
        val threadViewPost = thread.asViewPost as? FeedDefsThreadViewPost? ?: return
        threadViewPost.parent?.let {
            logger.dd { "depth[$depth]: entering parent..." }
            traverseThread(it, list, depth - 1)
        }

        val post = threadViewPost.post
        logger.dd { "depth[$depth]: post: ${post.headingText()}" }
        // indentLevel stores the depth for the list to indent by, and it is negative for
        // ancestors.
        list.add(BsStatusListData(FeedDefsFeedViewPost().also { it.post = post }).also {
            it.indentLevel = depth
        })

        threadViewPost.replies?.let { replies ->
            logger.dd { "depth[$depth]: entering replies... [${replies.size}]" }
            for (reply in replies) {
                traverseThread(reply, list, depth + 1)
            }
        }
    }
}
