/*
 * Deletes one Twitter user list by its id, using a Twitter instance that FragmentCoroutineRunner
 * supplies for the fragment's view model.
 */
package com.fennoria.pf_tw.lists.usecase

import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_tw.lists.TwListsFragment
import twitter4j.UserList

class ListsDeleteUseCase(private val f: TwListsFragment, private val list: UserList) {
    suspend fun deleteAsync() = FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance(null) { twitter ->
        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/DestroyUserList", "destroyUserList") {
            twitter.destroyUserList(list.id)
        }
    }
}
