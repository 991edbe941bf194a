package com.fennoria.timeline_repository.repository_tw

import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.GraphqlTweetsResponse
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.cursor
import twitter4j.graphql
import java.util.LinkedList

/**
 * The cursor-paged timelines read through Twitter's web GraphQL API: home (latest), list, likes,
 * bookmarks and mentions (a search for the account's @name). Each page is merged into the pane's
 * list through GraphQLPagingTweetsRepositoryDelegate. Any other pane type throws
 * IllegalArgumentException.
 */
class GraphQLTwitterRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) : KoinComponent {
    private val accountRepository: AccountRepository by inject()

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging?,
        tabAccountId: AccountId,
        statusList: LinkedList<ListData>,
    ): MergeResult<Status> {
        // Without a paging the latest page of the configured size is asked for.
        val requestPaging = paging ?: Paging(1, TPConfig(logger).tweetGetCount)

        return GraphQLPagingTweetsRepositoryDelegate(logger).fetchAsync(
            paneInfo,
            paging,
            tabAccountId,
            statusList,
            coroutineScope,
            lastRequestDelegate
        ) { twitter ->
            when (paneInfo.type) {
                PaneType.TW_HOME_TIMELINE -> call("/twitter/HOME", "graphql.getHomeLatestTimeline") {
                    twitter.graphql.getHomeLatestTimeline(requestPaging)
                }
                PaneType.TW_LIST -> call("/twitter/LIST", "graphql.getListLatestTweetsTimeline") {
                    twitter.graphql.getListLatestTweetsTimeline(paneInfo.param.listIdAsLong, requestPaging)
                }
                PaneType.TW_LIKE -> {
                    val userId = lookupUserId(paneInfo, tabAccountId)
                    call("/twitter/FAVORITE", "graphql.getLikes") {
                        twitter.graphql.getLikes(userId, requestPaging)
                    }
                }
                PaneType.TW_BOOKMARK -> call("/twitter/BOOKMARK", "graphql.getBookmarks") {
                    twitter.graphql.getBookmarks(requestPaging)
                }
                PaneType.TW_REPLY -> {
                    // Checked before the request, so a restricted account makes no call.
                    RemoteConfigRestrictionUtil.throwIfMentionTimelineRestricted(logger, tabAccountId)
                    val screenName = accountRepository.getAccountByAccountId(tabAccountId.withTwitterInstance)?.screenName
                        ?: throw TwitterException("Cannot get my screenname")
                    call("/twitter/REPLY", "graphql.search") {
                        twitter.graphql.search(makeMentionsQuery(screenName.rawValue, requestPaging))
                    }
                }
                else -> throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
            }
        }
    }

    private suspend fun call(
        profileName: String,
        apiMethodName: String,
        fn: suspend () -> GraphqlTweetsResponse,
    ): GraphqlTweetsResponse {
        return lastRequestDelegate.withProfileRateLimit(profileName, apiMethodName) {
            TPTwitterAPIGate(logger).call(apiMethodName, fn)
        }
    }

    /**
     * The likes of the pane's user (looked up by screen name), or of the tab's own account.
     */
    private suspend fun lookupUserId(paneInfo: PaneInfo, tabAccountId: AccountId): Long {
        val screenName = paneInfo.param.screenName ?: return tabAccountId.valueAsLong
        val repo = TwGraphQLUserByScreenNameRepository(tabAccountId, logger, screenName.rawValue, lastRequestDelegate)
        return repo.loadAsync(true).id
    }

    /**
     * The latest tweets that mention @screenName, one page of the paging's size from its cursor.
     */
    private fun makeMentionsQuery(screenName: String, paging: Paging): Query {
        return Query("@$screenName").also {
            if (paging.count > 0) {
                it.count = paging.count
            }
            it.cursor = paging.cursor
        }
    }
}
