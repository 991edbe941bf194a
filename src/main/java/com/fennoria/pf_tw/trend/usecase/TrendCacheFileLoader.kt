/*
 * Shows trends from a cache file, or starts a fresh reload when no cache is usable. It runs on the
 * fragment's coroutineTarget and waits 200 ms first. On Dispatchers.IO it waits for the initial DB
 * load, then reads the file for the saved place. A non-null result restores the scroll position
 * and fills the list; null or a TwitterException leads to doReload.
 */
package com.fennoria.pf_tw.trend.usecase

import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.pf_tw.trend.repository.SelectedPlaceRepository
import com.fennoria.pf_tw.trend.repository.TrendRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import twitter4j.TwitterException

class TrendCacheFileLoader(private val f: TwTrendFragment) {
    private val logger = f.logger

    fun startAsync() {
        logger.dd("preparing..., job: " + f.jobStatus)
        f.coroutineTarget.launch {
            logger.dd("delaying...")
            // This 200 ms pause comes before any loading starts.
            delay(200)
            logger.dd("start")
            val trends = try {
                withContext(Dispatchers.IO) {
                    // The DB wait finishes before the repository is built, so the file is read
                    // only after that load.
                    f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                    TrendRepository(f.pagerFragmentViewModel, SelectedPlaceRepository().load()).loadFromFile()
                }
            } catch (e: TwitterException) {
                logger.e(e)
                null
            }

            // Null means no cache, a stale one or one that cannot be parsed, so it fetches fresh
            // trends instead.
            if (trends != null) {
                logger.dd("done : キャッシュファイルを採用する")
                // Scroll position is restored before the trends are put into the list.
                f.restoreScrollPos()
                f.reflectTrendsToList(trends)
            } else {
                logger.dd("done : キャッシュファイルがない(または一定時間経過した)ので自動ロードする")
                delay(100)
                logger.dd("リロード開始")
                f.doReload()
            }
        }
    }
}
