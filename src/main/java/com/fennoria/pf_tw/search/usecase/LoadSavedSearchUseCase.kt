/*
 * Fetches the account's saved searches, sorts them by descending id, stores them on the fragment
 * and opens its selection menu. loadAsync gets the list through FragmentCoroutineRunner with a
 * rate-limit-profiled v1 call, then branches on the result.
 */
package com.fennoria.pf_tw.search.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_tw.search.TwSearchTimelineFragment
import java.util.Collections
import twitter4j.getInternal

class LoadSavedSearchUseCase(
    private val f: TwSearchTimelineFragment,
) {
    internal val logger = f.logger
    private val pagerFragmentViewModel = f.pagerFragmentViewModel

    suspend fun loadAsync() {
        logger.dd { "start" }
        val runner = FragmentCoroutineRunner(pagerFragmentViewModel)
        val list = runner.runWithTwitterInstance("Loading...") { twitter ->
            // セーブドサーチリスト
            pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(null, "getSavedSearches", true) {
                // 実処理
                TPTwitterAPIGate(logger).call("v1.getSavedSearches") { twitter.getInternal().savedSearches() }
            }
        }
        // A null list goes to handleException(null); an empty list leaves the stored list and the
        // menu untouched.
        if (list == null) {
            pagerFragmentViewModel.handleException(null)
        } else if (list.isNotEmpty()) {
            // 保存済み検索リストを ID の降順にソート
            Collections.sort(list) { o1, o2 ->
                val diff = o2.id - o1.id
                // The Long difference is clamped rather than truncated so its sign survives: ids 1
                // and 3_000_000_001 give 3_000_000_000, which becomes Int.MAX_VALUE instead of
                // wrapping negative.
                if (diff < Int.MIN_VALUE) {
                    Int.MIN_VALUE
                } else if (diff > Int.MAX_VALUE) {
                    Int.MAX_VALUE
                } else {
                    diff.toInt()
                }
            }
            f.mLastLoadedSavedSearchList = list
            f.showSearchSelectMenu(list)
        }
        // Runs on every path, including a null or empty list.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
