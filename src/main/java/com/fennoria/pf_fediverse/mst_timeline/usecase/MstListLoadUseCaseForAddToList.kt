/*
 * Fetches Mastodon lists as a Pageable by calling client.lists.getLists() on a client supplied by
 * the view model's coroutine runner, with the request wrapped by the view model's last-request
 * delegate.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMastodonInstance
import mastodon4j.api.Pageable
import mastodon4j.api.entity.MstList

class MstListLoadUseCaseForAddToList(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    private val logger = pagerFragmentViewModel.logger

    /**
     * The nullable result is whatever runWithMastodonInstance returns; the block itself hands back
     * the fetched lists unchanged.
     */
    suspend fun loadAsync(): Pageable<MstList>? {
        return FragmentCoroutineRunner(pagerFragmentViewModel).runWithMastodonInstance(null) { client ->
            // リスト取得
            logger.dd {
                "request account id[${pagerFragmentViewModel.tabAccountIdWIN}]"
            }
            pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "getUserListsOwnerships", false) {
                client.lists.getLists().executeAndGetValue()
            }
        }
    }
}
