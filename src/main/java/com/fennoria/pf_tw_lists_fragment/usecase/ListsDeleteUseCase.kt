package com.fennoria.pf_tw_lists_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_lists_fragment.TwListsFragment
import twitter4j.UserList

/**
 * Deletes the given list through the fragment's Twitter instance, recording the request under
 * "destroyUserList".
 */
class ListsDeleteUseCase(private val f: TwListsFragment, private val list: UserList) {
    suspend fun deleteAsync() = FragmentCoroutineRunner.runWithTwitterInstance(f) { twitter ->
        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/DestroyUserList", "destroyUserList") {
            twitter.destroyUserList(list.id)
        }
    }
}
