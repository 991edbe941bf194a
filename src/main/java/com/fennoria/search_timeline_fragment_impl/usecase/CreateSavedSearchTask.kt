/*
 * Saves the search text as a saved search in the background, then updates the fragment's
 * save/delete button and its saved-search state on the UI thread. If creation fails with error
 * code 172, the background step looks for the text, ignoring case, in the fragment's cached
 * saved-search list, fetching that list first if it is null. A match marks the search as already
 * saved and selects it, instead of reporting an error. mAlreadySaved and mTwitterException carry
 * the background outcome to onPostExecuteWithContextFragment, since every failure path returns
 * null.
 */
package com.fennoria.search_timeline_fragment_impl.usecase

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.shared_core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.shared_core.util.TwitterExceptionToMessageConverter
import jp.quasatro.util.MyLog
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class CreateSavedSearchTask(
    fragment: SearchTimelineFragment,
    private val text: String
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch?, SearchTimelineFragment>(fragment) {

    /**
     * Set only when a 172 failure matches an existing saved search. It lets the UI step tell
     * "already saved" apart from a real failure, because both return null.
     */
    private var mAlreadySaved = false

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: SearchTimelineFragment,
        vararg params: String?
    ): SavedSearch? {
        try {
            f.firebaseAnalytics.selectItem("/twitter/CreateSavedSearch", f.requireContext())
            return f.lastTwitterRequestDelegate.withProfile("createSavedSearch") {
                twitter.createSavedSearch(text)
            }
        } catch (e: TwitterException) {
            // すでにリストに入っている
            if (e.errorCode == 172) {
                try {
                    // Tip: 保存済み指定チェックのためバックグランドでリスト取得
                    if (f.mLastLoadedSavedSearchList == null) {
                        // Fetched only when the cache is null. The list stays stored on the
                        // fragment, so later 172 failures reuse it without another request.
                        f.mLastLoadedSavedSearchList = twitter.savedSearches
                    }
                    for (search in f.mLastLoadedSavedSearchList!!) {
                        // Comparison ignores case, so text "Android" matches a saved search named
                        // "android".
                        if (search.name.equals(text, ignoreCase = true)) {
                            mAlreadySaved = true
                            f.mLastSelectedSavedSearch = search
                            // mTwitterException stays unset on this path, so the UI step takes the
                            // already-saved branch rather than showing an error.
                            return null
                        }
                    }
                } catch (ex: Exception) {
                    // 取得失敗でも握りつぶす
                    MyLog.e(ex)
                }

            }
            // Reached for any other error code, when no cached entry matches, or when the lookup
            // threw. The exception is kept for the UI step.
            MyLog.e(e)
            mTwitterException = e
            return null
        }

    }

    override fun onPostExecuteWithContextFragment(
        search: SavedSearch?,
        context: Context,
        f: SearchTimelineFragment
    ) {
        // Drops the result when the fragment is gone or the signed-in user changed since the task
        // started.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        f.view?.let { view ->
            if (search == null) {
                if (!mAlreadySaved) {
                    // Error code 172 with no matching saved search: shows the capacity message
                    // followed by the readable exception text.
                    if (mTwitterException?.errorCode == 172) {
                        // 上限超え
                        val message = context.getString(com.fennoria.timeline_fragment_impl.R.string.saved_search_capacity_over_message) + TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(mTwitterException!!)
                        ShowTwitterExceptionMessagePresenter.showErrorMessage(context, message, true)
                    } else {
                        // その他エラー
                        showCommonTwitterErrorMessageToast()
                    }
                } else {
                    // Already saved: the button switches to its delete label, matching the
                    // mLastSelectedSavedSearch chosen in the background.
                    val deleteButton = view.findViewById<View>(com.fennoria.timeline_fragment_impl.R.id.search_save_delete_button) as Button
                    deleteButton.setText(com.fennoria.timeline_fragment_impl.R.string.search_delete_button)
                }
            } else {
                // 保存済みに追加
                Toast.makeText(f.activity, com.fennoria.timeline_fragment_impl.R.string.created_saved_search_message, Toast.LENGTH_LONG).show()
                // The cached list lacks the new entry, so clearing it forces the next lookup or
                // load to fetch again.
                f.mLastLoadedSavedSearchList = null
                f.mLastSelectedSavedSearch = search
                val deleteButton = view.findViewById<View>(com.fennoria.timeline_fragment_impl.R.id.search_save_delete_button) as Button
                deleteButton.setText(com.fennoria.timeline_fragment_impl.R.string.search_delete_button)
            }

            // Runs for every outcome, but only while the fragment has a view.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
