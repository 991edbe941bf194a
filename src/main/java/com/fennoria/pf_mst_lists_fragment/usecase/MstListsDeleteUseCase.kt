/*
 * Deletes one Mastodon list on the server: runWithMastodonInstance supplies a client whose lists
 * API removes list.id, and withProfile wraps the call under a request label.
 */
package com.fennoria.pf_mst_lists_fragment.usecase

import com.fennoria.pf_mst_lists_fragment.MstListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import mastodon4j.api.entity.MstList

class MstListsDeleteUseCase(
    private val f: MstListsFragment,
    val list: MstList
) {
    suspend fun deleteAsync() {
        FragmentCoroutineRunner.runWithMastodonInstance(f, null) {
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/DeleteList", "deleteList") {
                lists.deleteList(list.id)
            }
        }
    }
}
