/*
 * Restores the trend list from the on-disk cache, or reloads from the network when there is no
 * cache. startAsync launches on f.coroutineTarget and waits 200 ms. Then, on the IO dispatcher, it
 * waits for the initial DB load before calling loadFromDisk. A non-null result goes through
 * restoreScrollPos and then reflectTrendsToList; a null result calls doReload after a further 100
 * ms.
 */
package com.fennoria.pf_mst_trend_fragment.usecase

import com.fennoria.pf_mst_trend_fragment.MstTrendFragment
import com.fennoria.pf_mst_trend_fragment.repository.MstTrendRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

class MstTrendCacheFileLoader(private val f: MstTrendFragment) {
    private val logger = f.logger

    fun startAsync() {
        // キャッシュファイルからトレンド一覧を非同期で読み出す
        logger.dd("preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {
            logger.dd("delaying...")
            delay(200)
            logger.dd("start")
            // Only TwitterException is caught: it is logged and the coroutine ends without
            // updating the list or reloading. Any other exception propagates out of the launched
            // coroutine.
            val loadedTrends = try {
                withContext(Dispatchers.IO) {
                    // 初回DBロードを待ってからキャッシュファイルを読み込む
                    f.pagerFragmentViewModel.delayForInitialDBLoad(
                        f.mainActivityViewModel
                    )
                    val trends = MstTrendRepository(f).loadFromDisk()
                    logger.dd("size[${trends?.size}]")
                    trends
                }
            } catch (e: TwitterException) {
                logger.e(e)
                return@launch
            }
            // キャッシュがあれば反映し、なければリロードする
            if (loadedTrends != null) {
                logger.dd("done : キャッシュファイルを採用する")
                f.restoreScrollPos()
                f.reflectTrendsToList(loadedTrends)
            } else {
                logger.dd("done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする")
                delay(100) // 少し待ってからロード
                logger.dd("リロード開始")
                f.doReload()
            }
        }
    }
}
