/*
 * Saves the given search text as a saved search on a background thread and then updates the search
 * fragment's save/delete button. The background step calls createSavedSearch. On a
 * TwitterException with error code 172, it looks through the fragment's cached saved-search list
 * (loading it if absent) for a matching name. A match sets mAlreadySaved and becomes the
 * fragment's selected search. The post-execute step reads mAlreadySaved and mTwitterException to
 * choose between a capacity-over message, a button switch and a generic error toast.
 */
package com.fennoria.timeline_fragment.search.usecase

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.core.util.TwitterExceptionToMessageConverter
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.search.SearchTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class CreateSavedSearchTask(
    fragment: SearchTimelineFragment,
    private val text: String
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch, SearchTimelineFragment>(fragment) {
    /**
     * Set on the background thread only when the 172 check finds a match;
     * onPostExecuteWithContextFragment reads it afterwards.
     */
    private var mAlreadySaved: Boolean = false
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: SearchTimelineFragment, vararg params: String): SavedSearch? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/CreateSavedSearch")
            val start = System.currentTimeMillis()
            val savedSearch = twitter.createSavedSearch(text)
            f.setLastTwitterRequestProfile("createSavedSearch", start)
            return savedSearch

        } catch (e: TwitterException) {

            // Only error code 172 triggers the lookup; any other error goes straight to logging
            // and returning null.
            if (e.errorCode == 172) {
                // check whether it is already saved
                try {
                    if (f.mLastLoadedSavedSearchList == null) {
                        // Fetched only when the fragment holds no cached list, so later attempts
                        // reuse the cached list.
                        f.mLastLoadedSavedSearchList = twitter.savedSearches
                    }
                    // A null list throws into the inner catch, which logs it and falls through to
                    // the normal error path.
                    for (savedSearch in f.mLastLoadedSavedSearchList ?: throw NullPointerException()) {
                        // The comparison ignores case, so text "Kotlin" matches a saved name
                        // "kotlin".
                        if (savedSearch.name.equals(text, ignoreCase = true)) {
                            mAlreadySaved = true
                            f.mLastSelectedSavedSearch = savedSearch
                            // Returns null without setting mTwitterException, so the post-execute
                            // step takes the already-saved branch.
                            return null
                        }
                    }
                } catch (ex: Exception) {
                    MyLog.e(ex)
                }

            }

            MyLog.e(e)
            mTwitterException = e
            return null
        }

    }

    override fun onPostExecuteWithContextFragment(savedSearch: SavedSearch?, context: Context, f: SearchTimelineFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return
        val view = f.view ?: return

        if (savedSearch == null) {
            // Error 172 with no matching saved name is shown as the capacity-over message followed
            // by the readable exception text.
            if (!mAlreadySaved && mTwitterException != null && mTwitterException!!.errorCode == 172) {
                ShowTwitterExceptionMessagePresenter.showErrorMessage(context,
                        context.getString(R.string.saved_search_capacity_over_message) + TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(mTwitterException!!), true)
            } else if (mAlreadySaved) {
                // 既に存在した場合は、「保存ボタン -> 削除ボタン」のスイッチだけ行う
                val curButton = view.findViewById<View>(R.id.search_save_delete_button) as Button
                curButton.setText(R.string.search_delete_button)
            } else {
                showCommonTwitterErrorMessageToast()
            }
        } else {
            Toast.makeText(f.activity, R.string.created_saved_search_message, Toast.LENGTH_LONG).show()

            // Clearing the cache makes the next 172 check fetch a fresh list that includes this
            // new search.
            f.mLastLoadedSavedSearchList = null
            f.mLastSelectedSavedSearch = savedSearch

            val curButton = view.findViewById<View>(R.id.search_save_delete_button) as Button
            curButton.setText(R.string.search_delete_button)
        }
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
