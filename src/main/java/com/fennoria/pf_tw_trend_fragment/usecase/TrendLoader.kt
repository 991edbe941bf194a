/*
 * Loads trends for the fragment's tab account in a coroutine launched on the fragment, with the
 * fetch wrapped in FragmentCoroutineUtil.networkLoading and run inside withContext. After loading
 * it updates the fragment in order: last loaded time, refresh indicator, list, unread count, then
 * focus. Any throwable is logged, and a common error message is shown only while the activity
 * reports itself in the foreground.
 */
package com.fennoria.pf_tw_trend_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_trend_fragment.TwTrendFragment
import com.fennoria.pf_tw_trend_fragment.repository.TrendRepository
import com.fennoria.shared_core.util.Twitter4JUtil

import df.d1_2

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class TrendLoader(private val f: TwTrendFragment) {
    private val logger = f.logger
    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val trends = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(d1_2.a()) {
                        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                        val repository = TrendRepository(f)
                        repository.loadFromAPI(twitter)
                    }
                }
                logger.dd("loaded[${trends?.trends?.size}]")
                // The last loaded time is recorded only for a non-null result, but the list below
                // is updated with the result even when it is null.
                if (trends != null) {
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }

                // 読み込み表示完了
                yield()
                // yield also throws if the job was cancelled, so none of the UI updates run and
                // the catch block handles it.
                f.setSwipeRefreshLayoutRefreshing(false)

                f.reflectTrendsToList(trends)
                f.mainActivityViewModel.unreadCountUpdated.call()
                f.mRecyclerViewPresenter.requestFocus()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // A null activity counts as background, so no message is shown.
                if (!(f.fennoRiaActivity?.mIsForeground ?: false)) {
                    logger.ww("バックグラウンドなので終了する")
                } else {
                    FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
                }
            }
        }
    }
}
