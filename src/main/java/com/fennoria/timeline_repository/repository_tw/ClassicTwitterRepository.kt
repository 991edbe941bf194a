/*
 * Serves the reply, quoted-tweets-of-user, retweets-of-me and list panes with classic paging,
 * picking the request by pane type. Each branch runs its call inside withProfileRateLimit under
 * its own key and method name. Any other pane type throws. The account repository is only read
 * when a quoted-tweets pane has no screen name of its own.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RemoteConfigRestrictionUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException
import java.util.LinkedList

class ClassicTwitterRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) : KoinComponent {
    /**
     * Resolved lazily through Koin on first access, which only the quoted-tweets branch can
     * trigger.
     */
    private val accountRepository by inject<AccountRepository>()

    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        id: AccountId,
        listData: LinkedList<ListData>
    ): MergeResult<Status> {
        // Unlike the home timeline repositories, this call also hands the request delegate to the
        // paging delegate.
        return ClassicPagingTweetsRepositoryDelegate(logger).fetchAsync(
            info,
            paging,
            id,
            listData,
            coroutineScope,
            lastTwitterRequestDelegate
        ) { twitter ->
            when (info.type) {
                PaneType.TW_REPLY -> {
                    // The remote-config check runs before the rate-limited mentions request is
                    // made.
                    RemoteConfigRestrictionUtil.throwIfMentionTimelineRestricted(logger, id)
                    lastTwitterRequestDelegate.withProfileRateLimit(
                        "/twitter/REPLY",
                        "getMentionsTimeline"
                    ) {
                        twitter.getMentionsTimeline(paging)
                    }
                }
                PaneType.TW_QUOTED_TWEETS_OF_USER -> {
                    // Takes the pane's own screen name first, then the stored account for
                    // id.withTwitterInstance. It throws TwitterException when neither is
                    // available.
                    val screenName =
                        info.param.screenName
                            ?: accountRepository.getAccountByAccountId(id.withTwitterInstance)?.screenName
                            ?: throw TwitterException("Cannot get my screenname")
                    lastTwitterRequestDelegate.withProfileRateLimit(
                        "/twitter/QUOTED_TWEETS",
                        "getQuotedTweets"
                    ) {
                        // Only paging.count reaches this request. No other Paging value is passed
                        // to fetchQuotedTweetsOfUser.
                        TwitterRepository.fetchQuotedTweetsOfUser(twitter, screenName.rawValue, paging.count, logger)
                    }
                }
                PaneType.TW_RT_OF_ME -> {
                    // 自分のツイートのうち、RTされたもの
                    lastTwitterRequestDelegate.withProfileRateLimit(
                        "/twitter/RT_OF_ME",
                        "getRetweetsOfMe"
                    ) {
                        twitter.getRetweetsOfMe(paging)
                    }
                }
                PaneType.TW_LIST -> {
                    // リストのステータス一覧
                    val listId = info.param.listIdAsLong
                    // The list id is read from the pane parameters before the rate-limited block
                    // runs.
                    lastTwitterRequestDelegate.withProfileRateLimit(
                        "/twitter/LIST",
                        "getUserListStatuses"
                    ) {
                        twitter.getUserListStatuses(listId, paging)
                    }
                }
                else -> {
                    // Pane types without a branch above fail here, before any request is made.
                    throw IllegalArgumentException("illegal paneType[${info.type}]")
                }
            }
        }
    }
}
