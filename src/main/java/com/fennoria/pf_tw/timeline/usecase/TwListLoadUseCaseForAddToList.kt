/*
 * Loads the user lists owned by the fragment's tab account. The request runs with a Twitter
 * instance from the pager fragment's view model and is wrapped by the last-request delegate under
 * the name getUserListsOwnerships. It asks for up to 1000 lists starting from cursor -1, the first
 * page.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import jp.quasatro.util.MyLogger

import twitter4j.PagableResponseList
import twitter4j.UserList

class TwListLoadUseCaseForAddToList(val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger
    suspend fun loadAsync(): PagableResponseList<UserList>? {
        // The result is nullable, so callers must handle a null list.
        return FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance(null) { twitter ->
            logger.dd("request account id[${f.tabAccountId.value}]")
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                null,
                "getUserListsOwnerships",
                false
            ) {
                twitter.getUserListsOwnerships(f.tabAccountId.valueAsLong, 1000, -1)
            }
        }
    }
}
