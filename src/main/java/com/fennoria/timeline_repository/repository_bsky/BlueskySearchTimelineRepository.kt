/*
 * Runs a Bluesky post search through BlueskyPagerPostsRepositoryDelegate, which receives the API
 * call as a lambda. The lambda builds the request from the pager's cursor and limit and runs under
 * a per-profile rate limit. It wraps each returned PostView in a FeedViewPost so search results
 * have the same shape as timeline entries. JSON dumps for database storage are produced only when
 * the pane carries a search name; otherwise an empty list is passed with the save flag set to
 * false.
 */
package com.fennoria.timeline_repository.repository_bsky

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BlueskyResultWithJsonDumpList
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.encodeToString
import org.koin.core.component.KoinComponent
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedSearchPostsRequest
import work.socialhub.kbsky.internal.share._InternalUtility
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

class BlueskySearchTimelineRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
) : KoinComponent {

    /**
     * Each dump is keyed by the post's cid and holds the post serialized inside a FeedViewPost
     * wrapper, so stored search rows match the timeline format. A post without a cid makes `!!`
     * throw.
     */
    private fun convertToJson(
        posts: List<FeedDefsPostView>,
    ): List<JsonDumpDataByString> {
        val jsonDumpList = mutableListOf<JsonDumpDataByString>()
        posts.forEach { post ->
            val id = post.cid!!
            val postViewPost = FeedDefsFeedViewPost()
            postViewPost.post = post
            jsonDumpList.add(JsonDumpDataByString(id, _InternalUtility.json.encodeToString(postViewPost)))
        }
        logger.dd { "jsonDumpList[${jsonDumpList.size}]" }
        return jsonDumpList
    }

    suspend fun fetchAsync(
        queryText: String,
        mPaneInfo: PaneInfo,
        bsPager: BsPager,
        tabAccountIdWIN: AccountIdWIN,
        beforeFirstResultOrNull: MutableList<ListData>,
    ): MergeResult<FeedDefsFeedViewPost> {
        // A new delegate is created on every fetch, and the caller's scope, pager and previous
        // first result are handed to it unchanged.
        return BlueskyPagerPostsRepositoryDelegate(logger, context).fetchAsync(
            mPaneInfo,
            bsPager,
            tabAccountIdWIN,
            beforeFirstResultOrNull,
            coroutineScope,
            lastRequestDelegate
        ) {
            logger.dd { "load from API: [$queryText]" }
            // Only the trimmed text is sent; for example " cat " is queried as "cat", while the
            // log above shows the untrimmed input.
            val query = queryText.trim()
            logger.dd { "query: [$query]" }
            // The "/b/search" and "searchPosts" keys group this call under its own rate-limit
            // entry.
            lastRequestDelegate.withProfileRateLimit("/b/search", "searchPosts") {
                val response = bluesky.feed().searchPosts(
                    FeedSearchPostsRequest(authProvider, query).also { request ->
                        request.cursor = bsPager.cursor
                        // The limit is capped at 100, so a pager limit of 150 requests 100 posts.
                        request.limit = bsPager.limit.coerceAtMost(100)
                    }
                ).data

                // データをDB保存用に詰め替え
                val saveToDb = (mPaneInfo.param.searchName != null)
                // The save flag depends only on whether the pane has a search name, so unnamed
                // searches skip the JSON conversion entirely.
                val jsonDumpList = if (saveToDb) convertToJson(response.posts) else emptyList()
                val postViewPosts = response.posts.map { post ->
                    FeedDefsFeedViewPost().also { it.post = post }
                }
                // The result bundles the wrapped posts, the cursor for the next page, the dumps
                // and the save flag for the delegate to merge.
                BlueskyResultWithJsonDumpList(
                    postViewPosts,
                    response.cursor,
                    jsonDumpList,
                    saveToDb
                )
            }
        }
    }
}
