/*
 * Loads one page of Twitter profiles for the members of the color label shown by a friend-timeline
 * pane. In the background it finds the label by the pane's COLOR_ID, sorts member ids in
 * descending order and looks up at most 100 from mStartIndex, storing rate-limit status on the
 * fragment. On the main thread it drops stale results, then passes the users to the fragment with
 * the start index, member count and request size.
 */
package com.fennoria.timeline_fragment_impl.friend.usecase

import android.content.Context
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.LabelColor
import com.fennoria.timeline_fragment_impl.friend.FriendTimelineFragment
import java.util.Arrays
import jp.quasatro.util.MyLog
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class ColorLabelMemberLoadTask(
    friendTimelineFragment: FriendTimelineFragment,
    private val mStartIndex: Int,
    private val firebaseAnalytics: FirebaseAnalyticsCompat,
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>?, FriendTimelineFragment>(friendTimelineFragment) {
    private var mRequestSize: Int = 0

    /**
     * Linear scan over all label colors; an unknown id logs an error and yields null, which ends
     * both steps.
     */
    private fun getTargetColorInfo(colorId: Long): LabelColor.ColorInfo? {
        LabelColor.allColorInfo.forEach { colorInfo ->
            if (colorInfo.colorId == colorId) {
                return colorInfo
            }
        }
        MyLog.ee("color id not found[$colorId]")
        return null
    }

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: FriendTimelineFragment,
        vararg params: String
    ): ResponseList<User>? {
        try {
            firebaseAnalytics.selectItem("/twitter/" + f.paneType, f.requireContext())
            val colorId = f.paneInfo.getParamAsLong("COLOR_ID", -1L)
            val colorInfo = getTargetColorInfo(colorId) ?: return null

            // 表示開始インデックスを決定&Lookup(100件まで)
            val sortedUserIds = arrayOfNulls<Long>(colorInfo.users.size)
            run {
                // sort list
                var index = 0
                for (userId in colorInfo.users) {
                    sortedUserIds[index++] = userId
                }
                Arrays.sort(sortedUserIds) { lhs, rhs -> -lhs!!.compareTo(rhs!!) }
            }

            // request, result 最大100番目(=99インデックス)まで表示する
            mRequestSize = if (colorInfo.users.size - mStartIndex > 100) {
                100
            } else {
                colorInfo.users.size - mStartIndex
            }

            val requestUserIds = LongArray(mRequestSize)
            run {
                for (i in 0 until mRequestSize) {
                    val userId = sortedUserIds[mStartIndex + i]!!
                    requestUserIds[i] = userId
                }
            }
            val result = f.lastTwitterRequestDelegate.withProfile("lookupUsers") {
                twitter.lookupUsers(*requestUserIds)
            }

            if (result == null) {
                MyLog.i("result is null")
                return null
            }

            if (!f.isCurrentJobRunning) {
                MyLog.i("task canceled")
                return null
            }
            f.lastRateLimitStatus = result.rateLimitStatus

            return result
        } catch (e: TwitterException) {
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }

    }

    override fun onPostExecuteWithContextFragment(
        result: ResponseList<User>?,
        context: Context,
        f: FriendTimelineFragment
    ) {
        // A dead fragment, a changed Twitter user id or a task that is no longer current leaves
        // the UI untouched.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) return

        if (!f.unsetCurrentTask(this)) return

        if (result != null) {
            f.setLastLoadedTime()
        }

        // The load time is recorded even in the background, but the error toast, refresh indicator
        // and list update run only in the foreground.
        if (f.fennoRiaActivity?.mIsForeground == true) {
            // バックグランドでは処理しない
        } else {
            MyLog.w("バックグランドなので終了する")
            return
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast()
        }

        f.setSwipeRefreshLayoutRefreshing(false)

        // The list update still runs when result is null.
        val paneColorId = f.paneInfo.getParamAsLong("COLOR_ID", -1L)
        val colorInfo = getTargetColorInfo(paneColorId)
        if (colorInfo != null) {
            f.reflectNewUserDataToListForColorLabel(result, mStartIndex, colorInfo.users.size, mRequestSize)
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
