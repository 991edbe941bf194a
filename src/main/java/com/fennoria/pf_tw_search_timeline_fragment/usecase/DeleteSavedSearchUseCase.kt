/*
 * Deletes one saved search by its id on a background Twitter instance obtained through
 * FragmentCoroutineRunner, wrapping the call in the view model's request profiling. deleteAsync
 * returns whatever the runner yields and leaves the fragment's cached list and UI untouched.
 */
package com.fennoria.pf_tw_search_timeline_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_search_timeline_fragment.TwSearchTimelineFragment
import twitter4j.SavedSearch
import twitter4j.Twitter

class DeleteSavedSearchUseCase(private val f: TwSearchTimelineFragment, val mSavedSearch: SavedSearch) {
    private val logger = f.logger

    suspend fun deleteAsync(): SavedSearch? {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
    }

    /**
     * Returns the SavedSearch that destroySavedSearch reports for the deleted id.
     */
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TwSearchTimelineFragment): SavedSearch? {
        logger.dd("delete saved search[" + mSavedSearch.id + "][" + mSavedSearch.name + "]")
        return fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/DeleteSavedSearch", "destroySavedSearch") {
            twitter.destroySavedSearch(mSavedSearch.id)
        }
    }
}
