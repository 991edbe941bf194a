/*
 * Fetches trends from the Mastodon API for the tab's account and shows them. Inside
 * FragmentCoroutineUtil.networkLoading it builds the client and calls loadFromAPI on the IO
 * dispatcher. Then it stops the refresh indicator, shows the result, fires unreadCountUpdated and
 * focuses the list. Any Throwable skips the steps that remain.
 */
package com.fennoria.pf_mst_trend_fragment.usecase

import com.fennoria.pf_mst_trend_fragment.MstTrendFragment
import com.fennoria.pf_mst_trend_fragment.repository.MstTrendRepository
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class MstTrendLoader(private val f: MstTrendFragment) {
    private val logger = f.logger

    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val loadedTrends =
                    FragmentCoroutineUtil.networkLoading(f) {
                        // This is read before switching to the IO dispatcher, so the fragment
                        // property is accessed on the launching context.
                        val tabAccountIdWIN = f.tabAccountIdWIN
                        withContext(Dispatchers.IO) {
                            val mastodonClient =
                                Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
                            MstTrendRepository(f).loadFromAPI(mastodonClient)
                        }
                    }

                logger.dd("loaded[${loadedTrends?.size}] : ${loadedTrends?.joinToString("\n")}")
                loadedTrends?.let {
                    f.pagerFragmentViewModel.setLastLoadedTime() // ロード成功時刻を記録しておく
                }

                // yield lets other coroutines run and throws if this job was cancelled, which
                // skips the UI updates below.
                yield()

                f.setSwipeRefreshLayoutRefreshing(false)

                // トレンドをリストに設定
                f.reflectTrendsToList(loadedTrends)
                f.mainActivityViewModel.unreadCountUpdated.call()

                f.mRecyclerViewPresenter.requestFocus()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // A null activity also counts as background, so no error message is shown.
                if (f.fennoRiaActivity?.mIsForeground != true) {
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
