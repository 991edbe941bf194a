/*
 * Unsubscribes from one user list: runWithTwitterInstance supplies the Twitter client, and the
 * call is wrapped by the view model's request delegate with log labels.
 */
package com.fennoria.pf_tw_lists_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_lists_fragment.TwListsFragment
import twitter4j.UserList

class ListsUnscribeUseCase(private val f: TwListsFragment, val list: UserList) {
    suspend fun unscribeAsync(): UserList {
        // The second argument is null here, where SetAllListMemberColorLabelUseCase passes
        // "Loading...".
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                apiPathForLog = "/twitter/UnscribeUserList",
                twitterMethodNameForLog = "destroyUserListSubscription"
            ) {
                twitter.destroyUserListSubscription(list.id)
            }
        }
    }
}
