/*
 * Deletes one Misskey list: deleteAsync gets a Misskey client from a FragmentCoroutineRunner built
 * on the pager view model, then makes the delete call inside that view model's last-request
 * delegate.
 */
package com.fennoria.pf_fediverse.mky_lists.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import com.fennoria.shared_api.LastRequestDelegate
import misskey4j.entity.List

class MkyListsDeleteUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val list: List
) {
    suspend fun deleteAsync() {
        FragmentCoroutineRunner(pagerFragmentViewModel).runWithMisskeyInstance(null) { misskey ->
            val lastMisskeyRequestDelegate: LastRequestDelegate = pagerFragmentViewModel.lastMisskeyRequestDelegate
            // The path and name strings go to withProfile along with the call, while the delete
            // itself uses only the id of the list given at construction.
            lastMisskeyRequestDelegate.withProfile(
                "/mk/DeleteList",
                "deleteList"
            ) {
                misskey.lists().delete(list.id)
            }
        }
    }
}
