/*
 * Deletes a single Mastodon list by its id, running the request through a coroutine runner built
 * on the pager view model and wrapping the client call in the delegate's profile labels.
 */
package com.fennoria.pf_fediverse.mst_lists.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMastodonInstance
import mastodon4j.api.entity.MstList

class MstListsDeleteUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val list: MstList,
) {
    suspend fun deleteAsync() {
        FragmentCoroutineRunner(pagerFragmentViewModel).runWithMastodonInstance(null) { client ->
            pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/DeleteList", "deleteList") {
                client.lists.deleteList(list.id)
            }
        }
    }
}
