/*
 * Loads the retweets of one target status in the background. It saves their raw dumps and records
 * the response's rate-limit status. Back on the UI thread, a successful result stamps the load
 * time and reflects the retweeting users into the status list. It then refreshes the list and has
 * the activity add pages for those users, while a null result shows an error and clears the loader
 * rows' loading state.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.repository.TwitterRepository

import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * f is also kept as a property so saveToDatabase can reach rawDataRepository; inside the
 * overridden methods the parameter f shadows it.
 */
internal class RetweetedUsersLoadTask(
    private val f: TimelineFragment,
    private val mTargetStatusId: Long
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Status>, TimelineFragment>(f) {
    private val logger = f.logger
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment,
        vararg params: String
    ): ResponseList<Status>? {
        logger.dd("start")

        try {
            // Firebase Analytics
            f.firebaseAnalytics.selectItem("/twitter/" + f.paneType, f.requireContext())

            // API
            val result = f.lastTwitterRequestDelegate.withProfile("getRetweets") { twitter.getRetweets(mTargetStatusId) }
                ?: run {
                    logger.i("result is null")
                    return null
                }

            // DB保存
            saveToDatabase(result)

            f.setLastRateLimitStatus(result.rateLimitStatus)

            return result
        } catch (e: TwitterException) {
            f.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }
    }

    private fun saveToDatabase(result: ResponseList<Status>) {
        val start = System.currentTimeMillis()
        val dumpInfoList = ArrayList<Any>()
        // All dump records are gathered first and saved in a single call.
        TwitterRepository.gatherStatusDumpInfo(result, dumpInfoList)
        logger.ddWithElapsedTime("dumpInfo gathered [" + dumpInfoList.size + "] elapsed[{elapsed}ms]", start)
        f.rawDataRepository.saveStatuses(dumpInfoList)
    }

    override fun onPostExecuteWithContextFragment(
        result: ResponseList<Status>?,
        context: Context,
        f: TimelineFragment
    ) {
        logger.dd("result[" + result?.size + "]")
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        if (!f.unsetCurrentTask(this)) {
            return
        }
        // The load time is stamped only for a non-null result, so a failed load leaves the
        // previous time in place.
        if (result != null) {
            // 正常に受信した場合のみ現在日時に記録
            f.setLastLoadedTime()
        }
        // The refresh indicator stops on both the success and failure paths.
        f.setSwipeRefreshLayoutRefreshing(false)
        if (result == null) {
            showCommonTwitterErrorMessageToast()
            // 既存データのローディング状態を解除
            f.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
            return
        } else {
            // RTユーザをリストに反映
            f.statusListOperator.reflectRetweetedUsersToList(result)

            // リストに反映
            f.viewModel.notifyListDataChanged()
            // Pages are added only when the activity reference is non-null.
            val fennoRiaActivity = f.fennoRiaActivity
            fennoRiaActivity?.addPagesForRetweetedUsers(result)
        }

        // あとしまつ
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
