/*
 * Deletes a saved search on a background thread. On success, it switches the search fragment's
 * button back to save and clears the fragment's selected search and cached saved-search list. When
 * no saved search is given, the background step sends no request and returns null, and the
 * post-execute step reports that with the common error toast.
 */
package com.fennoria.timeline_fragment.search.usecase

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.search.SearchTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.SavedSearch
import twitter4j.Twitter

class DeleteSavedSearchTask(fragment: SearchTimelineFragment, private val mSavedSearch: SavedSearch?) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch, SearchTimelineFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: SearchTimelineFragment, vararg params: String): SavedSearch? {

        if (mSavedSearch != null) {
            fragment.firebaseAnalytics.selectContent("/twitter/DeleteSavedSearch")
            MyLog.d("delete saved search[" + mSavedSearch.id + "][" + mSavedSearch.name + "]")
            val start = System.currentTimeMillis()
            // The SavedSearch returned here is passed to onPostExecuteWithContextFragment, where
            // non-null counts as a successful delete.
            val result = twitter.destroySavedSearch(mSavedSearch.id)
            fragment.setLastTwitterRequestProfile("destroySavedSearch", start)
            return result
        }
        return null
    }

    override fun onPostExecuteWithContextFragment(savedSearch: SavedSearch?, context: Context, fragment: SearchTimelineFragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return
        val view = fragment.view ?: return

        // A null result covers both a missing mSavedSearch and a failed request; neither is told
        // apart here.
        if (savedSearch == null) {
            showCommonTwitterErrorMessageToast()

        } else {
            Toast.makeText(fragment.activity, R.string.deleted_saved_search_message, Toast.LENGTH_SHORT).show()

            val curButton = view.findViewById<View>(R.id.search_save_delete_button) as Button
            curButton.setText(R.string.search_save_button)
            // Both cached values are dropped, so a later create or duplicate check re-reads the
            // list instead of using the deleted entry.
            fragment.mLastSelectedSavedSearch = null
            fragment.mLastLoadedSavedSearchList = null
        }
        fragment.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
