/*
 * Loads the account's saved searches in the background while a "Loading..." progress message
 * shows. If the fragment still has a context, a null result shows the common error. A non-empty
 * list is sorted newest id first, cached on the fragment for CreateSavedSearchUseCase, and shown
 * as a selection menu.
 */
package com.fennoria.pf_tw_search_timeline_fragment.usecase

import android.content.Context
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_search_timeline_fragment.TwSearchTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import java.util.Collections
import twitter4j.ResponseList
import twitter4j.SavedSearch

class LoadSavedSearchUseCase(private val f: TwSearchTimelineFragment) {
    suspend fun loadAsync() {
        val resultList = FragmentCoroutineRunner.runWithTwitterInstance(f, progressMessage = "Loading...") {
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(null, "getSavedSearches", true) {
                it.savedSearches
            }
        }
        val context = safeGetContext(f) ?: return
        onPostExecuteWithContextFragment(resultList, context, f)
    }

    private fun onPostExecuteWithContextFragment(
        result: ResponseList<SavedSearch>?,
        context: Context,
        fragment: TwSearchTimelineFragment
    ) {
        // An empty list neither replaces the cache nor opens the menu, but the unread-count update
        // below still runs.
        if (result == null) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        } else if (result.size > 0) {
            // 降順ソート
            Collections.sort(result) { s1: SavedSearch, s2: SavedSearch ->
                (s2.id - s1.id).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
            }

            // The list is sorted in place, and the comparator clamps each Long id difference to
            // Int range so its sign is kept; e.g. ids 10 and 3 give 7, so 10 comes first.
            fragment.mLastLoadedSavedSearchList = result

            fragment.showSearchSelectMenu(result)
        }

        // 通知受信状態か既読状態を更新する
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }
}
