/*
 * Fetches one page of tweets for pane types that use classic Paging, namely replies, retweets of
 * the user, list statuses and quoted tweets of a user. The work is handed to
 * ClassicPagingTweetsRepositoryDelegate, which receives the pane, paging, account, existing list
 * data and the view model's scope, and returns a MergeResult. The lambda passed in gets a twitter
 * client, chooses the API call from paneInfo.type, and wraps the call in
 * requestWithProfileRateLimit with a path label and a method name.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import twitter4j.TwitterException

class ClassicTwitterRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging,
        accountId: AccountId,
        oldListData: LinkedList<ListData>
    ): MergeResult {
        // A new delegate is built on every call, so this class keeps no fetch state between calls;
        // work is bound to the view model's viewModelScope.
        return ClassicPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel)
            .fetchAsync(
                paneInfo,
                paging,
                accountId,
                oldListData,
                coroutineScope = pagerFragmentViewModel.viewModelScope
            ) { twitter ->
                when (paneInfo.type) {
                    PaneType.REPLY -> {
                        // Each branch passes its own path label and method name, so the rate-limit
                        // and profile bookkeeping can tell the pane types apart.
                        pagerFragmentViewModel.requestWithProfileRateLimit(
                            "/twitter/REPLY",
                            "getMentionsTimeline"
                        ) {
                            twitter.getMentionsTimeline(paging)
                        }
                    }
                    PaneType.RT_OF_ME -> {
                        pagerFragmentViewModel.requestWithProfileRateLimit(
                            "/twitter/RT_OF_ME",
                            "getRetweetsOfMe"
                        ) {
                            twitter.getRetweetsOfMe(paging)
                        }
                    }
                    PaneType.LIST -> {
                        // The list id comes only from the pane's parameters; no other value is
                        // used in its place.
                        val listId = paneInfo.param.listId
                        pagerFragmentViewModel.requestWithProfileRateLimit(
                            "/twitter/LIST",
                            "getUserListStatuses"
                        ) {
                            twitter.getUserListStatuses(listId, paging)
                        }
                    }
                    PaneType.QUOTED_TWEETS_OF_USER -> {
                        // The pane's own screen name wins; otherwise the tab account's screen name
                        // is used. If both are null, a TwitterException is thrown inside the
                        // lambda before any request is sent.
                        val screenName = paneInfo.param.screenName
                            ?: pagerFragmentViewModel.tabAccountScreenName
                            ?: throw TwitterException("Cannot get my screenname")

                        pagerFragmentViewModel.requestWithProfileRateLimit(
                            "/twitter/QUOTED_TWEETS",
                            "getQuotedTweets"
                        ) {
                            // Only paging.count reaches fetchQuotedTweetsOfUser; any since or max
                            // id values in paging are not passed on.
                            TwitterRepository.fetchQuotedTweetsOfUser(twitter, screenName, paging.count)
                        }
                    }
                    else -> {
                        // Any pane type without a branch above fails here, and the message names
                        // that type.
                        throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
                    }
                }
            }
    }
}
