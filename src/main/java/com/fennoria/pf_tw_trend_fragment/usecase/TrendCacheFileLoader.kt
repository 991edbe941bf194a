/*
 * Shows trends from a disk cache when one is usable, and otherwise triggers a reload. After a
 * short delay in the fragment's coroutine target, it waits on the view model's first database load
 * and reads the cache on Dispatchers.Default. A null result or a TwitterException leads to
 * f.doReload. Otherwise the scroll position is restored and the cached trends are shown in the
 * list.
 */
package com.fennoria.pf_tw_trend_fragment.usecase

import com.fennoria.pf_tw_trend_fragment.TwTrendFragment
import com.fennoria.pf_tw_trend_fragment.repository.TrendRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.Trends
import twitter4j.TwitterException

class TrendCacheFileLoader(private val f: TwTrendFragment) {
    private val logger = f.logger

    fun startAsync() {
        logger.dd("preparing..., job: ${f.jobStatus}")
        f.coroutineTarget.launch {

            logger.dd("delaying...")
            delay(200)
            logger.dd("start")

            // ディスクキャッシュをチェックする
            val diskData: Trends? = try {
                // The wait and the disk read run off the main thread; execution returns to the
                // launching context afterwards for the UI calls below.
                withContext(Dispatchers.Default) {

                    // DB初回ロードの時間稼ぎ
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)

                    // DB処理
                    TrendRepository(f).loadFromDisk()
                }
            } catch (e: TwitterException) {
                // A cache that cannot be parsed is treated as missing.
                logger.e(e)
                // Falls into the reload branch below.
                null
            }

            if (diskData == null) {
                // 無い場合はロードする
                logger.dd("done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする")
                delay(100)
                logger.dd("リロード開始")
                f.doReload()
                // Ends only this coroutine, so the cached-data steps below are skipped.
                return@launch
            }

            logger.dd("done : キャッシュファイルを採用する")

            // ディスクキャッシュがある場合

            // スクロール位置を復元する
            f.restoreScrollPos()

            // 表示に使う
            f.reflectTrendsToList(diskData)
        }
    }
}
