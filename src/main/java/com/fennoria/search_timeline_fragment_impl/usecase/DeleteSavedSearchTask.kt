/*
 * Deletes the given saved search in the background. On success, it resets the button to its save
 * label and clears the fragment's selected search and cached list. A null saved search skips the
 * request and returns null, which ends in the same common error toast as a failed request.
 */
package com.fennoria.search_timeline_fragment_impl.usecase

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class DeleteSavedSearchTask(
    fragment: SearchTimelineFragment,
    private val mSavedSearch: SavedSearch?
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch?, SearchTimelineFragment>(fragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: SearchTimelineFragment,
        vararg params: String?
    ): SavedSearch? {
        if (mSavedSearch != null) {
            f.firebaseAnalytics.selectItem("/twitter/DeleteSavedSearch", f.requireContext())
            // 保存済み検索を削除
            MyLog.d("delete saved search[" + mSavedSearch.id + "][" + mSavedSearch.name + "]")
            // The deleted SavedSearch returned by destroySavedSearch is the result. A non-null
            // value is what the UI step treats as success.
            return f.lastTwitterRequestDelegate.withProfile("destroySavedSearch") {
                twitter.destroySavedSearch(mSavedSearch.id)
            }
        }
        return null
    }

    override fun onPostExecuteWithContextFragment(
        search: SavedSearch?,
        context: Context,
        f: SearchTimelineFragment
    ) {
        // Drops the result when the fragment is gone or the signed-in user changed since the task
        // started.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        // Without a view nothing is done, including the unread-count call.
        f.view?.let { view ->
            if (search == null) {
                showCommonTwitterErrorMessageToast()
            } else {
                // 保存済みから削除
                Toast.makeText(f.activity, com.fennoria.timeline_fragment_impl.R.string.deleted_saved_search_message, Toast.LENGTH_SHORT).show()
                val deleteButton = view.findViewById<View>(com.fennoria.timeline_fragment_impl.R.id.search_save_delete_button) as Button
                deleteButton.setText(com.fennoria.timeline_fragment_impl.R.string.search_save_button)
                // Clearing both the selection and the cache means the next save check or load
                // fetches fresh data instead of a list that still holds the deleted entry.
                f.mLastSelectedSavedSearch = null
                f.mLastLoadedSavedSearchList = null
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
