/*
 * Fetches trends for the location saved in shared preferences, writes the raw JSON to the tab's
 * cache file and records the rate-limit status. On the UI thread a result is dropped if the
 * fragment is dead, the account has changed or this task is no longer current. Otherwise a success
 * stamps the load time, and the result is shown only while the activity is in the foreground.
 */
package com.fennoria.timeline_fragment_impl.trend.usecase

import android.content.Context

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.trend.TrendListFragment

import jp.quasatro.util.MyLog

import twitter4j.Trends
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class TrendLoadTask(fragment: TrendListFragment) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Void, Trends, TrendListFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TrendListFragment,
        vararg params: String
    ): Trends? {
        val sp = PrefUtil.getSharedPreferences(f.activity)
        if (sp != null) {
            val selectedLocationName = sp.getString("SelectedLocationName", null)
            val woeid = sp.getInt("SelectedLocationWoeid", -1)

            // A missing name or a WOEID of -1 means no location has been chosen. The task then
            // makes no request and returns null, which later shows the error toast if the activity
            // is in the foreground.
            if (selectedLocationName != null && woeid != -1) {
                return try {
                    f.firebaseAnalytics.selectContent("/twitter/trends/$selectedLocationName")

                    val trendsResult = f.withLastTwitterRequestProfile("getPlaceTrends") {
                        twitter.getPlaceTrends(woeid)
                    }

                    // キャッシュファイルに保存
                    val cacheFilename = f.cacheFilename
                    if (cacheFilename != null) {
                        f.dumpTabAccountCacheFile(
                            mContextRef.get(),
                            cacheFilename,
                            TwitterObjectFactory.getRawJSON(trendsResult)
                        )
                    }

                    // The rate-limit status is stored on both success and failure; the exception
                    // is rethrown so the base task still sees the failure.
                    f.lastRateLimitStatus = trendsResult.rateLimitStatus
                    trendsResult
                } catch (t: TwitterException) {
                    f.lastRateLimitStatus = t.rateLimitStatus
                    throw t
                }
            }
        }
        return null
    }

    override fun onPostExecuteWithContextFragment(trends: Trends?, context: Context, f: TrendListFragment) {
        // check fragment
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // check task
        if (!f.unsetCurrentTask(this)) {
            return
        }

        // update lastLoadedTime
        if (trends != null) {
            f.mLastLoadedTime = System.currentTimeMillis()
            MyLog.d(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (TwitterLoadTask)")
        }

        // reflect
        val activity = f.fennoRiaActivity
        // A null result is still passed to reflectTrendsToList after the toast, and the refresh
        // spinner is stopped either way.
        if (activity != null && activity.mIsForeground) {
            if (trends == null) {
                showCommonTwitterErrorMessageToast()
            }

            // stop swipe menu
            f.setSwipeRefreshLayoutRefreshing(false)

            // リストへ反映(フォアグランド時のみ)
            f.reflectTrendsToList(trends)

            // notify
            activity.onFennoRiaPageLoaded()

            // ここでまとめてフォーカスをあてる
            f.mRecyclerView!!.requestFocus()
        } else {
            MyLog.w("バックグラウンドなので終了する")
        }
    }
}
