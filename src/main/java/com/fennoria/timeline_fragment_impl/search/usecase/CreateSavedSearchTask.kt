/*
 * Saves the search text as a saved search on the account and updates the fragment's save/delete
 * button. When creation fails with error code 172, the background step looks for a saved search
 * with the same name, ignoring case, in the fragment's cached list or in a freshly fetched one. A
 * match sets mAlreadySaved and becomes the selected search. Post-execute then chooses between the
 * success toast, the delete label, a capacity message and the common error toast.
 */
package com.fennoria.timeline_fragment_impl.search.usecase

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.shared_core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.shared_core.util.TwitterExceptionToMessageConverter
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.search.SearchTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class CreateSavedSearchTask(fragment: SearchTimelineFragment, val text: String) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch, com.fennoria.timeline_fragment_impl.search.SearchTimelineFragment>(fragment) {

    /**
     * Set only by the background step on a name match, and read afterwards in post-execute to show
     * the delete label without a message.
     */
    var mAlreadySaved = false

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: SearchTimelineFragment, vararg params: String): SavedSearch? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/CreateSavedSearch")
            return f.withLastTwitterRequestProfile("createSavedSearch") {
                twitter.createSavedSearch(text)
            }
        } catch (e: TwitterException) {
            if (e.errorCode == 172) {
                // すでに登録済みのキーワードの場合はエラーになる
                try {
                    // A list cached by an earlier load is reused; only when it is null is it
                    // fetched here, and the result is kept on the fragment.
                    if (f.mLastLoadedSavedSearchList == null) {
                        f.mLastLoadedSavedSearchList = twitter.savedSearches
                    }
                    for (savedSearch in f.mLastLoadedSavedSearchList!!) {
                        if (savedSearch.name.equals(text, ignoreCase = true)) {
                            // 同じ名前が見つかった
                            mAlreadySaved = true
                            f.mLastSelectedSavedSearch = savedSearch
                            return null
                        }
                    }
                } catch (e1: Exception) {
                    // 例外は握りつぶす
                    MyLog.e(e1)
                }

            }
            // Reached on any TwitterException without a name match; mTwitterException is what
            // post-execute checks for code 172.
            MyLog.e(e)
            mTwitterException = e
        }

        return null
    }

    override fun onPostExecuteWithContextFragment(result: SavedSearch?, context: Context, f: SearchTimelineFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this))
            return

        // Without a view nothing is updated, and onFennoRiaPageLoaded is not called.
        val view = f.view ?: return

        if (result == null) {
            if (mAlreadySaved) {
                // 保存済みの場合はステータスバーのメッセージなし
                val button = view.findViewById<View>(R.id.search_save_delete_button) as Button
                button.setText(R.string.search_delete_button)
            } else {
                // Only a null result with a stored code 172 and no match reaches the capacity
                // message; other null results, including those with no exception stored, get the
                // common toast.
                if (mTwitterException != null && mTwitterException ?.errorCode == 172) {
                    // 最大登録数を超えていた場合
                    val baseMessage = context.getString(R.string.saved_search_capacity_over_message)
                    val message = baseMessage + TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(mTwitterException ?: throw NullPointerException())
                    ShowTwitterExceptionMessagePresenter.showErrorMessage(context, message, true)
                } else {
                    showCommonTwitterErrorMessageToast()
                }
            }
        } else {
            Toast.makeText(f.activity, R.string.created_saved_search_message, Toast.LENGTH_LONG).show()
            // Clearing the cached list makes the next duplicate check fetch a fresh list that
            // contains the new entry.
            f.mLastLoadedSavedSearchList = null
            f.mLastSelectedSavedSearch = result

            val button = view.findViewById<View>(R.id.search_save_delete_button) as Button
            button.setText(R.string.search_delete_button)
        }
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
