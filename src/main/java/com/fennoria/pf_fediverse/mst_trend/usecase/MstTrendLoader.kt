/*
 * Loads Mastodon trends for the fragment's tab account and shows them in its list. load starts a
 * coroutine in the fragment's scope and fetches on the IO dispatcher inside networkLoading; back
 * in the coroutine it updates the view model, the refresh indicator, the list and focus, in that
 * order. Any Throwable goes to the view model's handleException.
 */
package com.fennoria.pf_fediverse.mst_trend.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.pf_fediverse.mst_trend.MstTrendFragment
import com.fennoria.pf_fediverse.mst_trend.repository.MstTrendRepository
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class MstTrendLoader(
    private val f: MstTrendFragment,
) {
    private val logger = f.logger

    /**
     * Returns at once; all work runs in the launched coroutine.
     */
    fun load() {
        val fragment = f
        fragment.launch {
            try {
                val trends = FragmentCoroutineUtil.networkLoading(fragment.pagerFragmentViewModel) {
                    val response = withContext(Dispatchers.IO) {
                        val client = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
                        MstTrendRepository(f).loadFromAPI(client)
                    }
                    response
                }

                logger.dd("loaded[${trends?.size}] : ${trends?.joinToString("\n")}")

                // A null result leaves the last loaded time unchanged, although the list below is
                // still given that null.
                if (trends != null) {
                    fragment.pagerFragmentViewModel.setLastLoadedTime()
                }

                // yield checks for cancellation before the UI is touched; if the coroutine was
                // cancelled, it throws CancellationException, which the catch below passes to
                // handleException.
                yield()

                fragment.setSwipeRefreshLayoutRefreshing(false)

                fragment.reflectTrendsToList(trends)
                fragment.mainActivityViewModel.unreadCountUpdated.call()
                fragment.mRecyclerViewPresenter.requestFocus()
            } catch (e: Throwable) {
                fragment.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
