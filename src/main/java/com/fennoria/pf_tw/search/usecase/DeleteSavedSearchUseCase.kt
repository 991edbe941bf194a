/*
 * Deletes one saved search by its id through the Twitter v1 API and returns the deleted
 * SavedSearch, or null. deleteAsync creates a FragmentCoroutineRunner, which supplies a Twitter
 * instance to doInBackgroundWithInstanceFragment; that method wraps the call in the view model's
 * request profiling and in TPTwitterAPIGate. The name is used only in the debug log line.
 */
package com.fennoria.pf_tw.search.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import twitter4j.SavedSearch
import twitter4j.Twitter

class DeleteSavedSearchUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mSavedSearchName: String,
    private val mSavedSearchId: Long,
) {
    private val logger = pagerFragmentViewModel.logger

    /**
     * Called only from the runner's callback; the id alone selects what is deleted.
     */
    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): SavedSearch? {
        logger.dd { "delete saved search[$mSavedSearchId][$mSavedSearchName]" }
        return pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
            profileName = "/twitter/DeleteSavedSearch",
            profileTag = "destroySavedSearch",
        ) {
            // 実処理
            TPTwitterAPIGate(logger).call("v1.destroySavedSearch") { twitter.getV1().destroySavedSearch(mSavedSearchId) }
        }
    }

    suspend fun deleteAsync(): SavedSearch? {
        val runner = FragmentCoroutineRunner(pagerFragmentViewModel)
        return runner.runWithTwitterInstance(null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }
}
