/*
 * Fetches the account's saved searches, with a progress dialog shown in onPreExecute and closed in
 * onPostExecuteWithContextFragment. A non-empty result is sorted by id descending, stored as the
 * fragment's cached list and handed to showSearchSelectMenu. An empty list changes nothing, and a
 * null result shows the common error toast.
 */
package com.fennoria.search_timeline_fragment_impl.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import java.util.Collections
import twitter4j.ResponseList
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class SavedSearchLoadTask(
    fragment: SearchTimelineFragment
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<SavedSearch>?, SearchTimelineFragment>(fragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: SearchTimelineFragment,
        vararg params: String?
    ): ResponseList<SavedSearch>? {
        return f.lastTwitterRequestDelegate.withProfile("getSavedSearches", true) {
            twitter.savedSearches
        }
    }

    override fun onPostExecuteWithContextFragment(
        list: ResponseList<SavedSearch>?,
        context: Context,
        f: SearchTimelineFragment
    ) {
        // Closed before the fragment check, so the dialog is dismissed even when the result is
        // discarded.
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        if (list == null) {
            showCommonTwitterErrorMessageToast()
        } else if (list.size > 0) {
            // 取得した Saved Search List を id の降順に並び替え
            Collections.sort(list) { search, search1 ->
                val id = search1.id
                // Ids are Long, so the difference is clamped to the int range; a plain toInt of a
                // large difference could flip its sign. For example, with ids 5 and 3, l = 3 - 5 =
                // -2, so 5 sorts before 3.
                val l = id - search.id
                if (l < Integer.MIN_VALUE) {
                    Integer.MIN_VALUE
                } else if (l > Integer.MAX_VALUE) {
                    Integer.MAX_VALUE
                } else l.toInt()
                // id の降順
            }
            f.mLastLoadedSavedSearchList = list
            f.showSearchSelectMenu(list)
        }

        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    override fun onPreExecute() {
        // The dialog is tied to the context held by mContextRef and is shown before the superclass
        // setup runs.
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}
