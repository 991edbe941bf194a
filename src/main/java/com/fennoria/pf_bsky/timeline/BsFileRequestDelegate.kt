/*
 * Loads one pane's rows and replaces the view model's list with them. The rows come either from
 * the account's saved feeds, each tagged pinned or saved, or from the posts that quote one post.
 * Both loads run inside networkLoadingWithPagerClearOrThrow. If the block throws, the exception
 * propagates and replaceItems is never reached.
 */
package com.fennoria.pf_bsky.timeline

import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.repository.BsFileFeedGeneratorsRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsFeed
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetQuotesRequest
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * Loads the panes whose rows come from one request each: the account's feeds (BS_FEEDS, cached
 * in a file by BsFileFeedGeneratorsRepository) and the posts quoting a post (BS_QUOTED_POSTS).
 */
class BsFileRequestDelegate(private val viewModel: BsTimelineFragmentViewModel) {

    private val logger = viewModel.logger

    suspend fun loadItems(loadViaNetwork: Boolean) {
        val accountIdWIN = viewModel.pagerFragmentViewModel.tabAccountIdWIN
        val items: List<ListData> = viewModel.networkLoadingWithPagerClearOrThrow {
            // Every pane type other than BS_FEEDS takes the quotes branch.
            when (viewModel.paneInfo.type) {
                PaneType.BS_FEEDS -> {
                    val repository = BsFileFeedGeneratorsRepository(accountIdWIN, logger)
                    val response = repository.loadAsync(loadViaNetwork)
                    // Preferences are loaded after the feed list and before pinnedFeedNames is
                    // read. If pinnedFeedNames is null, every feed is tagged Saved.
                    repository.loadPreferences(false)
                    val pinned = repository.pinnedFeedNames.orEmpty()
                    response.feeds.map { feed ->
                        val type = if (pinned.contains(feed.uri)) BsFeed.Type.Pinned else BsFeed.Type.Saved
                        // A feed whose cid is null throws here.
                        BsFeedListData(BsFeed(feed.cid!!, feed, type))
                    }
                }
                else -> {
                    // postUri must be non-null, since the request below asserts it with !!.
                    val uri = viewModel.paneInfo.param.postUri
                    logger.dd { "quotes of [$uri]" }
                    val response = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                        client.bluesky.feed().getQuotes(
                            FeedGetQuotesRequest(client.authProvider).also { it.uri = uri!! }
                        )
                    }
                    // Each quoting post is wrapped in an otherwise empty feed view post so that it
                    // renders as a status row.
                    response.data.posts.map { post ->
                        BsStatusListData(FeedDefsFeedViewPost().also { it.post = post })
                    }
                }
            }
        }
        viewModel.replaceItems(items)
    }
}
