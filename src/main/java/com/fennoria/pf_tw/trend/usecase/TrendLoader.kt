/*
 * Loads trends for TwTrendFragment on the fragment's own coroutine scope. The repository call runs
 * on Dispatchers.IO inside networkLoading. Back on the launching context, the result updates the
 * last-loaded time, the list, the unread count and focus, in that order. Any Throwable raised
 * along the way goes to the view model's handleException.
 */
package com.fennoria.pf_tw.trend.usecase

import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.pf_tw.trend.repository.SelectedPlaceRepository
import com.fennoria.pf_tw.trend.repository.TrendRepository

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class TrendLoader(val f: TwTrendFragment) {
    private val logger: MyLogger = f.logger

    fun load() {
        f.launch(f.coroutineContext) {
            try {
                // (1) Load
                val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        val repository = TrendRepository(f.pagerFragmentViewModel, SelectedPlaceRepository().load())
                        repository.loadAsync(true)
                    }
                }

                val loadedCount = result?.trends?.size
                logger.dd("loaded[$loadedCount]")

                // The last-loaded time moves only for a non-null result, but a null result is
                // still passed on to reflectTrendsToList.
                if (result != null) {
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }

                // yield throws CancellationException if the job was cancelled, and the catch below
                // receives it, so the view updates are skipped.
                yield()

                // (2) Result
                f.setSwipeRefreshLayoutRefreshing(false)
                f.reflectTrendsToList(result)
                f.mainActivityViewModel.unreadCountUpdated.call()

                f.mRecyclerViewPresenter.requestFocus()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

}
