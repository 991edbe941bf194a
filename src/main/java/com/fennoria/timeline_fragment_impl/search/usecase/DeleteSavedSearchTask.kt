/*
 * Deletes the given saved search. On success it switches the fragment's button back to the save
 * label and clears both the selected search and the cached list. A null result from either step
 * gives the common error toast.
 */
package com.fennoria.timeline_fragment_impl.search.usecase

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.search.SearchTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.SavedSearch
import twitter4j.Twitter

class DeleteSavedSearchTask(fragment: SearchTimelineFragment, val mSavedSearch: SavedSearch?) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch, SearchTimelineFragment>(fragment) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: SearchTimelineFragment, vararg params: String): SavedSearch? {
        // A null saved search returns null without a request, which post-execute reports with the
        // common error toast.
        if (mSavedSearch == null)
            return null
        f.firebaseAnalytics.selectContent("/twitter/DeleteSavedSearch")
        MyLog.d("delete saved search[" + mSavedSearch.id + "][" + mSavedSearch.name + "]")
        return f.withLastTwitterRequestProfile("destroySavedSearch") {
            twitter.destroySavedSearch(mSavedSearch.id)
        }
    }

    override fun onPostExecuteWithContextFragment(result: SavedSearch?, context: Context, f: SearchTimelineFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this))
            return

        // Without a view nothing is updated, and onFennoRiaPageLoaded is not called.
        val view = f.view ?: return

        if (result == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            Toast.makeText(f.activity, R.string.deleted_saved_search_message, Toast.LENGTH_SHORT).show()
            val button = view.findViewById<View>(R.id.search_save_delete_button) as Button
            button.setText(R.string.search_save_button)
            f.mLastSelectedSavedSearch = null
            // Clearing the cached list makes CreateSavedSearchTask fetch a fresh list on its next
            // duplicate-name check instead of finding the deleted entry.
            f.mLastLoadedSavedSearchList = null
        }

        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
