/*
 * Loads trends for the location that SelectedLocationRepository saved, caches their raw JSON, and
 * records the rate-limit status the fragment shows. The background step returns null when no
 * location has been chosen, and stores the rate limit on both success and failure. The main-thread
 * step checks in order: the fragment is still alive for this account, this task is still current,
 * the load succeeded (only then is the last-load time updated). The list is updated only when the
 * activity is in the foreground.
 */
package com.fennoria.trend_list_fragment_impl.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.SelectedLocationRepository

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import twitter4j.Trends
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

/**
 * Trendsアップデートタスク。
 */
internal class TrendLoadTask(fragment: TrendFragment)
    : MyTwitterAsyncTaskWithInstanceFragment<String, Void, Trends, TrendFragment>(fragment) {

    private val logger: MyLogger = fragment.logger

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TrendFragment, vararg strings: String): Trends? {
        logger.dd("start")

        // A null preferences object also ends the load with a null result.
        val location = SelectedLocationRepository(f.activity).load() ?: return null
        // -1 is the default load uses when no woeid is saved.
        if (location.name == null || location.woeid == -1) {
            logger.dd("no auth")
            return null
        }

        return try {
            // Trendsを更新する
            f.firebaseAnalytics.selectItem("/twitter/trends/${location.name}", f.requireContext())

            @Suppress("UNCHECKED_CAST")
            val loadedTrends = f.lastTwitterRequestDelegate
                .withProfile("getPlaceTrends") { // function name
                    twitter.getPlaceTrends(location.woeid)
                } as Trends

            // ファイルキャッシュに保存
            val cacheFilename = f.cacheFilename
            // Without a cache filename, the trends are returned without being cached.
            if (cacheFilename != null) {
                val jsonText = TwitterObjectFactory.getRawJSON(loadedTrends)
                val contextLocal = mContextRef.get()
                f.dumpTabAccountCacheFile(contextLocal, cacheFilename, jsonText)
            }
            f.lastRateLimitStatus = loadedTrends.rateLimitStatus
            loadedTrends
        }
        catch (e: TwitterException) {
            // The exception is rethrown after the rate limit is stored, so the fragment keeps the
            // latest limit while the failure still propagates.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(
            trends: Trends?,
            context: Context,
            f: TrendFragment
    ) {
        logger.dd("loaded[${trends?.trends?.size}")

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // A false result ends the method here, so the load time and the list are not touched.
        if (!f.unsetCurrentTask(this)) {
            return
        }

        // 正常完了時のみ最終ロード時刻を更新
        if (trends != null) {
            f.setLastLoadedTime()
        }

        val tpa = f.fennoRiaActivity
        // In the background branch, only the load time above has been updated; the refresh
        // indicator and the list are left as they were.
        if (tpa != null && tpa.mIsForeground) {
            // 失敗時もエラートースト
            if (trends == null) {
                showCommonTwitterErrorMessageToast()
            }

            f.swipeRefreshLayoutRefreshing = false

            // This is also called with null trends, after the error toast.
            f.reflectTrendsToList(trends)

            // 未読数更新を通知する
            f.mainActivityViewModel.unreadCountUpdated.call()

            f.mRecyclerViewPresenter.requestFocus()
        } else {
            MyLog.w("バックグラウンドなので終了する")
        }
    }
}
