/*
 * Loads the account's saved searches, with a progress dialog shown from pre-execute until
 * post-execute starts. A non-empty result is sorted by id, largest first, cached on the fragment
 * for the duplicate check in CreateSavedSearchTask and shown as a selection menu.
 */
package com.fennoria.timeline_fragment_impl.search.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.search.SearchTimelineFragment

import java.util.Collections

import twitter4j.ResponseList
import twitter4j.SavedSearch
import twitter4j.Twitter

class SavedSearchLoadTask(fragment: SearchTimelineFragment) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<SavedSearch>, SearchTimelineFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: SearchTimelineFragment, vararg params: String): ResponseList<SavedSearch> {
        return f.withLastTwitterRequestProfile("getSavedSearches") {
            twitter.savedSearches
        }
    }

    override fun onPostExecuteWithContextFragment(result: ResponseList<SavedSearch>?, context: Context, f: SearchTimelineFragment) {
        // The dialog is closed before the liveness check, so it is closed even when the fragment
        // is gone.
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this))
            return

        if (result == null) {
            showCommonTwitterErrorMessageToast()
        } else if (result.size > 0) {
            Collections.sort(result, SavedSearchIdComparator())
            f.mLastLoadedSavedSearchList = result
            f.showSearchSelectMenu(result)
        }

        f.fennoRiaActivity?.onFennoRiaPageLoaded()

    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }

}
