/*
 * Deletes one Misskey list by its id through the fragment's Misskey instance. The call is wrapped
 * in lastMisskeyRequestDelegate.withProfile with a path and a name label.
 */
package com.fennoria.pf_mky_lists_fragment.usecase

import com.fennoria.pf_mky_lists_fragment.MkyListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import misskey4j.entity.List as MkyList

class MkyListsDeleteUseCase(
    private val f: MkyListsFragment,
    private val list: MkyList,
) {
    suspend fun deleteAsync() {
        FragmentCoroutineRunner.runWithMisskeyInstance(f, null) { misskey ->
            f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile(
                "/mk/DeleteList",
                "deleteList"
            ) {
                misskey.lists().delete(list.id)
            }
        }
    }
}
