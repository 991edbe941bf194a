/*
 * Loads a pane's liked tweets with classic paging. fetchAsync passes a fetch lambda to
 * ClassicPagingTweetsRepositoryDelegate, which merges the result into statusList under the view
 * model's scope. The lambda wraps the getFavorites call in the view model's profile and rate-limit
 * wrapper, keyed by the given path and method name.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import twitter4j.Paging

class LikeTweetsRepository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        id: AccountId,
        statusList: LinkedList<ListData>
    ): MergeResult {
        return ClassicPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel).fetchAsync(
            info,
            paging,
            id,
            statusList,
            pagerFragmentViewModel.viewModelScope
        ) { twitter ->
            pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/FAVORITE", "getFavorites") {
                // With no screen name in the pane parameters, the favorites of the account behind
                // the Twitter instance are fetched; otherwise those of the named user.
                val screenName = info.param.screenName
                if (screenName == null) {
                    twitter.getFavorites(paging)
                } else {
                    twitter.getFavorites(screenName, paging)
                }
            }
        }
    }
}
