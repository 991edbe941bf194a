/*
 * Loads one page of Bluesky posts for a pane and hands it to a new
 * BlueskyPagerPostsRepositoryDelegate, which runs the fetch lambda and produces the MergeResult.
 * The pane type picks a single API call, and each call runs inside
 * lastRequestDelegate.withProfileRateLimit under its own path and method name. The block's
 * receiver is a BlueskyClient. Responses that carry raw JSON are split by collectJson into
 * per-post dumps keyed by each post's key and returned beside the decoded posts. Likes of a named
 * actor are rebuilt from like records plus a getPosts call, so they carry no dumps.
 */
package com.fennoria.timeline_repository.repository_bsky

import android.content.Context

import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.BlueskyResultWithJsonDumpList
import com.fennoria.core_bsky.withDefaultDomain
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.getKey
import com.fennoria.shared_api.LastRequestDelegate

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.decodeFromString

import org.json.JSONObject

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetActorLikesRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetAuthorFeedRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetFeedRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetListFeedRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetPostsRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetTimelineRequest
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoListRecordsRequest
import work.socialhub.kbsky.internal.share._InternalUtility
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * The repository holds only the injected collaborators and shares them with every fetch. Each
 * fetchAsync call builds its own delegate, so no paging state is kept here between calls.
 */
class BlueskyTimelineRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : KoinComponent {
    /**
     * Koin resolves this lazily on first access. Only the user-posts branch reads it, and only
     * when the pane names no actor.
     */
    private val accountRepository: AccountRepository by inject()

    /**
     * Parses the raw response body and reads its "feed" array in order, so three elements give
     * three dumps and an empty array gives an empty list. A body without "feed" makes getJSONArray
     * throw, and the whole page fails.
     */
    private fun collectJson(
        json: String
    ): List<JsonDumpDataByString> {
        val jsonDumpList = mutableListOf<JsonDumpDataByString>()

        val obj = JSONObject(json)
        val array = obj.getJSONArray("feed")
        for (i in 0 until array.length()) {
            // Each element is taken as its JSON text, so the stored dump is that element's own
            // JSON, not the decoded model.
            val c = array.getString(i)
            // The element is fully decoded only to derive its key. An element that fails to decode
            // throws and aborts the whole list.
            val key = _InternalUtility.json.decodeFromString<FeedDefsFeedViewPost>(c).getKey()
            logger.dd { "$key: ${c.length}" }
            jsonDumpList.add(JsonDumpDataByString(key, c))
        }

        logger.dd { "jsonDumpList[${jsonDumpList.size}]" }
        return jsonDumpList
    }

    /**
     * With a screen name in the pane, the actor's like records are read and their subject posts
     * are fetched by URI. Without one, getActorLikes is called for the tab's own account. Only the
     * second path returns JSON dumps.
     */
    private fun getLikes(
        paneInfo: PaneInfo,
        accountIdWIN: AccountIdWIN,
        client: BlueskyClient,
        pager: BsPager
    ): BlueskyResultWithJsonDumpList<FeedDefsFeedViewPost> {
        val actor = paneInfo.param.screenName

        return if (actor != null) {
            // 指定ユーザーの like レコードを取得し、対象の投稿をまとめて取得する
            logger.dd { "actor[${actor.rawValue}], cursor[${pager.cursor}]" }

            val recordsRes =
                client.atProtocol.repo().listRecords(RepoListRecordsRequest(actor.rawValue, "app.bsky.feed.like").apply {
                    // Record pages are capped at 25. For example, a pager limit of 50 yields at
                    // most 25 records, which means at most 25 URIs go into one getPosts call.
                    limit = pager.limit.coerceAtMost(25)
                    cursor = pager.cursor
                    reverse = false
                })
            logger.dd { "recordsRes: ${recordsRes.data.records.size}" }
            // Every record must hold a like with a subject. A record missing the value, the like,
            // or the subject throws and fails the page.
            val uris = recordsRes.data.records.map { it.value!!.asFeedLike!!.subject!!.uri }
            logger.dd { "recordsRes: ${recordsRes.data.records.size}, uris[${uris.size}]" }
            // When no records come back there are no URIs, so the result has no posts, no dumps
            // and a null cursor.
            if (uris.isEmpty()) {
                BlueskyResultWithJsonDumpList(
                    emptyList(),
                    null,
                    emptyList(),
                    isOriginatedFromJson = false
                )

            } else {
                // Posts are looked up by the liked URIs in one request.
                val postsResponse =
                    client.bluesky.feed().getPosts(FeedGetPostsRequest(client.authProvider).apply {
                        this.uris = uris
                    })
                // Dumps stay empty because the view posts below are built in memory rather than
                // read from a feed JSON array. This matches isOriginatedFromJson = false.
                val jsonDumpList = emptyList<JsonDumpDataByString>()
                val posts = postsResponse.data.posts
                // Each wrapper gets only its post set. Other fields of the view post stay at their
                // defaults.
                val feeds = posts.map {
                    FeedDefsFeedViewPost().apply { this.post = it }
                }
                logger.dd { "posts[${posts.size}], feeds[${feeds.size}]" }

                // The cursor comes from listRecords, not getPosts, so the next page resumes in the
                // like record list.
                BlueskyResultWithJsonDumpList(
                    feeds,
                    recordsRes.data.cursor,
                    jsonDumpList,
                    isOriginatedFromJson = false
                )

            }
        } else {
            // 自アカウントのいいね
            val response = client.bluesky.feed().getActorLikes(FeedGetActorLikesRequest(client.authProvider).apply {
                // The actor here is the tab account's id, not a screen name.
                this.actor = accountIdWIN.accountId.rawValue
                // Capped at 100. For example, a pager limit of 150 sends 100.
                limit = pager.limit.coerceAtMost(100)
                cursor = pager.cursor
            })
            BlueskyResultWithJsonDumpList(
                response.data.feed,
                response.data.cursor,
                collectJson(response.json),
                isOriginatedFromJson = true
            )
        }
    }

    /**
     * Only the five Bluesky pane types below are handled, and any other type throws
     * IllegalArgumentException. The lambda's value becomes the delegate's input, and the pager's
     * limit and cursor feed every request.
     */
    suspend fun fetchAsync(
        mPaneInfo: PaneInfo,
        bsPager: BsPager,
        tabAccountIdWIN: AccountIdWIN,
        beforeFirstResultOrNull: MutableList<ListData>
    ): MergeResult<FeedDefsFeedViewPost> = BlueskyPagerPostsRepositoryDelegate(logger, context)
        .fetchAsync(
            mPaneInfo,
            bsPager,
            tabAccountIdWIN,
            beforeFirstResultOrNull,
            coroutineScope,
            lastRequestDelegate
        ) {
            val result =
                when (val type = mPaneInfo.type) {
                    PaneType.BS_HOME_TIMELINE ->
                        lastRequestDelegate.withProfileRateLimit("/b/timelines/home", "getTimeline") {
                            val response =
                                bluesky.feed().getTimeline(FeedGetTimelineRequest(authProvider).apply {
                                    // For example, a pager limit of 200 is sent as 100, while 40
                                    // is sent unchanged. The cursor is passed through as is.
                                    limit = bsPager.limit.coerceAtMost(100)
                                    cursor = bsPager.cursor
                                })
                            BlueskyResultWithJsonDumpList(
                                response.data.feed,
                                response.data.cursor,
                                collectJson(response.json),
                                isOriginatedFromJson = true
                            )
                        }

                    PaneType.BS_LIKE ->
                        lastRequestDelegate.withProfileRateLimit("/b/like", "getActorLikes") {
                            // The block's receiver is the client, so it is handed on as an
                            // argument.
                            getLikes(
                                paneInfo = mPaneInfo,
                                accountIdWIN = tabAccountIdWIN,
                                client = this,
                                pager = bsPager
                            )
                        }

                    PaneType.BS_USER_POSTS ->
                        lastRequestDelegate.withProfileRateLimit("/b/author_feed", "getAuthorFeed") {
                            // The actor is resolved in one of two ways. With no screenNameWIN on
                            // the pane, the tab account's id is used. Otherwise the screen name is
                            // passed through withDefaultDomain with its instance name.
                            val actorAccount = mPaneInfo.param.screenNameWIN
                            val actor = if (actorAccount == null) {
                                val account = accountRepository.getAccountByAccountId(tabAccountIdWIN)
                                // An unknown tab account is logged, then thrown as
                                // IllegalArgumentException, which ends the fetch.
                                if (account == null) {
                                    logger.ee("account is null (accountIdWIN: $tabAccountIdWIN)")
                                    throw IllegalArgumentException("account is null (accountIdWIN: $tabAccountIdWIN)")
                                }
                                logger.dd { "screenName=${account.screenName.rawValue}, accountId=${account.accountId.rawValue}" }
                                account.accountId.rawValue
                            } else {
                                actorAccount.screenName.withDefaultDomain(actorAccount.instanceName.rawValue)
                            }
                            logger.dd { "actor: $actor" }

                            val userPosts = bluesky.feed().getAuthorFeed(
                                FeedGetAuthorFeedRequest(authProvider).apply {
                                    this.actor = actor
                                    // Three tweet modes map to server filters. Any other mode
                                    // leaves the filter null.
                                    this.filter = when (mPaneInfo.param.userTweetMode) {
                                        PaneParam.UserTweetMode.TweetsOnly -> FeedGetAuthorFeedRequest.Filter.PostsAndAuthorThreads
                                        PaneParam.UserTweetMode.TweetsWithReplies -> FeedGetAuthorFeedRequest.Filter.PostsWithReplies
                                        PaneParam.UserTweetMode.Media -> FeedGetAuthorFeedRequest.Filter.PostsWithMedia
                                        else -> null
                                    }
                                    limit = bsPager.limit.coerceAtMost(100)
                                    cursor = bsPager.cursor
                                    // Asks the server to include pinned posts in the author feed.
                                    this.includePins = true
                                })
                            BlueskyResultWithJsonDumpList(
                                userPosts.data.feed,
                                userPosts.data.cursor,
                                collectJson(userPosts.json),
                                isOriginatedFromJson = true
                            )
                        }

                    PaneType.BS_FEED ->
                        lastRequestDelegate.withProfileRateLimit("/b/feed", "getFeed") {
                            val feeds = bluesky.feed().getFeed(
                                FeedGetFeedRequest(authProvider).apply {
                                    // The feed is addressed by the pane's feedUri.
                                    this.feed = mPaneInfo.param.feedUri
                                    limit = bsPager.limit.coerceAtMost(100)
                                    cursor = bsPager.cursor
                                })
                            BlueskyResultWithJsonDumpList(
                                feeds.data.feed,
                                feeds.data.cursor,
                                collectJson(feeds.json),
                                isOriginatedFromJson = true
                            )
                        }

                    PaneType.BS_LIST ->
                        lastRequestDelegate.withProfileRateLimit("/b/list", "getListFeed") {
                            val listFeed =
                                bluesky.feed().getListFeed(FeedGetListFeedRequest(authProvider).apply {
                                    // The list is addressed by the pane's listUri. Paging follows
                                    // the same 100 cap and cursor as the other branches.
                                    list = mPaneInfo.param.listUri
                                    limit = bsPager.limit.coerceAtMost(100)
                                    cursor = bsPager.cursor
                                })
                            BlueskyResultWithJsonDumpList(
                                listFeed.data.feed,
                                listFeed.data.cursor,
                                collectJson(listFeed.json),
                                isOriginatedFromJson = true
                            )
                        }

                    else -> throw IllegalArgumentException("illegal paneType[$type]")
                }
            // The chosen branch's result is the lambda's value returned to the delegate.
            result
        }
}
