/*
 * Loads trends from the on-disk cache once the fragment is ready, or reloads them from the server
 * when no cache is returned. The work runs in a coroutine on the fragment's scope: it waits 200
 * ms, then waits for the initial DB load and reads the disk on the IO dispatcher. Afterwards it
 * returns to the launch context. A cache hit restores the scroll position before filling the list.
 * A miss waits 100 ms and then calls doReload.
 */
package com.fennoria.pf_fediverse.mst_trend.usecase

import com.fennoria.pf_fediverse.mst_trend.MstTrendFragment
import com.fennoria.pf_fediverse.mst_trend.repository.MstTrendRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import mastodon4j.api.exception.MastodonException

class MstTrendCacheFileLoader(private val f: MstTrendFragment) {
    private val logger = f.logger

    fun startAsync() {
        logger.dd("preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            logger.dd("delaying...")
            delay(200L)

            logger.dd("start")
            // Only MastodonException is caught here. It is logged and ends the coroutine with no
            // reload, while other exceptions propagate.
            val cache = try {
                withContext(Dispatchers.IO) {
                    f.pagerFragmentViewModel
                        .delayForInitialDBLoad(f.mainActivityViewModel)
                    MstTrendRepository(f).loadFromDisk()
                }
            } catch (e: MastodonException) {
                logger.e(e)
                return@launch
            }
            logger.dd("size[${cache?.size}]")
            if (cache != null) {
                logger.dd("done : キャッシュファイルを採用する")

                // スクロール位置復帰
                f.restoreScrollPos()

                // キャッシュを反映
                f.reflectTrendsToList(cache)
                return@launch
            } else {
                logger.dd("done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする")
                delay(100L)
                logger.dd("リロード開始")
                // Reached only when loadFromDisk returned null.
                f.doReload()
            }
        }
    }
}
