/*
 * Fetches the account's saved searches behind a progress dialog, sorts them by descending id,
 * caches them on the search fragment and opens its selection menu. A null result shows the common
 * error toast, and an empty list shows no menu.
 */
package com.fennoria.timeline_fragment.search.usecase

import android.content.Context
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment.search.SearchTimelineFragment
import java.util.Collections
import java.util.Comparator
import twitter4j.ResponseList
import twitter4j.SavedSearch
import twitter4j.Twitter

class SavedSearchLoadTask(fragment: SearchTimelineFragment) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<SavedSearch>, SearchTimelineFragment>(fragment) {

    override fun onPreExecute() {
        // The dialog opened here is closed first in onPostExecuteWithContextFragment, before the
        // fragment check, so it is dismissed even when the UI update is skipped.
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }

    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: SearchTimelineFragment, vararg params: String): ResponseList<SavedSearch> {
        val start = System.currentTimeMillis()
        val result = twitter.getSavedSearches()
        fragment.setLastTwitterRequestProfile("getSavedSearches", start)
        return result
    }

    override fun onPostExecuteWithContextFragment(result: ResponseList<SavedSearch>?, context: Context, fragment: SearchTimelineFragment) {
        myCloseProgressDialog()
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return

        if (result == null) {
            showCommonTwitterErrorMessageToast()

        } else {
            // 取れた場合だけセレクトメニューを表示する
            if (result.size > 0) {
                Collections.sort(result, object : Comparator<SavedSearch> {
                    override fun compare(o1: SavedSearch, o2: SavedSearch): Int {
                        // The Long difference is clamped to the Int range so toInt cannot flip its
                        // sign; for example, o1.id = 1 and o2.id = 5000000000 give 4999999999,
                        // which returns Int.MAX_VALUE, so o2 sorts first.
                        val l = o2.id - o1.id   // 逆順

                        if (l < Integer.MIN_VALUE.toLong()) {
                            return Integer.MIN_VALUE
                        } else if (l > Integer.MAX_VALUE.toLong()) {
                            return Integer.MAX_VALUE
                        }
                        return l.toInt()
                    }
                })
                // This cached list is what CreateSavedSearchTask searches when it checks for an
                // existing saved name.
                fragment.mLastLoadedSavedSearchList = result
                fragment.showSearchSelectMenu(result)
            }
        }
        fragment.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
