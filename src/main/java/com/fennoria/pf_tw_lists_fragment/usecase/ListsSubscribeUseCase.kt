/*
 * Subscribes to one Twitter user list by its id, through a Twitter instance from
 * FragmentCoroutineRunner, with the call wrapped by the view model's request-profiling delegate.
 */
package com.fennoria.pf_tw_lists_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_lists_fragment.TwListsFragment
import twitter4j.UserList

class ListsSubscribeUseCase(private val f: TwListsFragment, private val list: UserList) {
    suspend fun subscribeAsync() = FragmentCoroutineRunner.runWithTwitterInstance(f) { twitter ->
        f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/SubscribeUserList", "createUserListSubscription") {
            twitter.createUserListSubscription(list.id)
        }
    }
}
