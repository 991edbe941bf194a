/*
 * Loads one cursor page of users for a friend-style pane (follows, followers, list members, list
 * subscribers or blocks) off the main thread, then applies it to the owning
 * FriendTimelineFragment. The background step picks the Twitter call from the pane type and
 * records the request profile and rate-limit status on the fragment. The post-execute step runs
 * only while this task is still the fragment's current one; it stamps the load time and hands the
 * page to the list. For the tab's own follow or follower panes, it also saves the users through
 * the fragment's repository.
 */
package com.fennoria.timeline_fragment.friend.usecase

import android.content.Context
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment.friend.FriendTimelineFragment
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class FriendLoadTask(
    fragment: FriendTimelineFragment,
    private val mCursor: Long,
    private val firebaseAnalytics: FirebaseAnalyticsCompat
) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Void, PagableResponseList<User>, FriendTimelineFragment>(fragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: FriendTimelineFragment,
        vararg params: String
    ): PagableResponseList<User>? {
        try {
            var result: PagableResponseList<User>? = null

            val paneInfo = f.paneInfo
            val paneType = paneInfo.type

            // The analytics path carries the pane type, so each kind of pane is counted
            // separately.
            firebaseAnalytics.selectContent("/twitter/$paneType")

            // screen_nameの指定があればそちらを使う
            val targetScreenName = paneInfo.getParam("SCREEN_NAME") ?: f.tabAccountScreenName

            // Each branch passes this start time with the call name, so the fragment can record
            // how long that request took.
            val start = System.currentTimeMillis()
            // Pane types without a branch leave result null, which returns null below and ends in
            // the common error toast after execution.
            when (paneType) {
                PaneType.FOLLOW -> {
                    // Only the follow and follower calls pass a page size, read from TPConfig
                    // through the context reference; the list and block calls use the library's
                    // default count.
                    result = twitter.getFriendsList(targetScreenName, mCursor, TPConfig.getTweetGetCount(mContextRef.get()))
                    f.setLastTwitterRequestProfile("getFriendsList", start)
                }
                PaneType.FOLLOWER -> {
                    result = twitter.getFollowersList(targetScreenName, mCursor, TPConfig.getTweetGetCount(mContextRef.get()))
                    f.setLastTwitterRequestProfile("getFollowersList", start)
                }
                PaneType.LIST_MEMBER -> {
                    // LIST_ID must be present and numeric; a missing value throws from !! and a
                    // bad one from toLong, and neither is a TwitterException, so the catch below
                    // does not see them.
                    val listId = paneInfo.getParam("LIST_ID")!!.toLong()
                    val cursor = mCursor
                    result = twitter.getUserListMembers(listId, cursor)
                    f.setLastTwitterRequestProfile("getUserListMembers", start)
                }
                PaneType.LIST_SUBSCRIBERS -> {
                    val listId = paneInfo.getParam("LIST_ID")!!.toLong()
                    val cursor = mCursor
                    result = twitter.getUserListSubscribers(listId, cursor)
                    f.setLastTwitterRequestProfile("getUserListSubscribers", start)
                }
                PaneType.BLOCKS -> {
                    result = twitter.getBlocksList(mCursor)
                    f.setLastTwitterRequestProfile("getBlocksList", start)
                }
                else -> {
                }
            }
            if (result == null) {
                MyLog.i("result is null")
                return null
            }

            if (!f.isCurrentJobRunning) {
                // タスクが置き換わった場合はstatusリストを更新しない、また、最終ロード時間も更新しない
                MyLog.i("task canceled")
                return null
            }
            // The rate-limit status is stored only for a result that is still wanted.
            f.setLastRateLimitStatus(result.rateLimitStatus)
            return result

        } catch (e: TwitterException) {
            // A failed call still reports its rate-limit status to the fragment before the
            // exception is rethrown to the base task.
            f.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }

    }

    override fun onPostExecuteWithContextFragment(result: PagableResponseList<User>?, context: Context, f: FriendTimelineFragment) {
        // unsetCurrentTask returning false means another task now owns the fragment, so this stale
        // result is dropped.
        if ( f.isFragmentDeadOrTwitterUserIdChanged(this)) return
        if (!f.unsetCurrentTask(this)) return

        // Only a successful page moves mLastLoadedTime; a failed load leaves the previous time in
        // place.
        if (result != null) {
            f.mLastLoadedTime = System.currentTimeMillis()
            MyLog.d(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (FriendLoadTask)")
        }

        val fennoRiaActivity = f.fennoRiaActivity
        // UI work happens only while the activity is in the foreground; otherwise the result is
        // just logged and discarded.
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            if (result == null) {
                showCommonTwitterErrorMessageToast()
            }

            f.setSwipeRefreshLayoutRefreshing(false)
            // This runs even for a null result, together with the cursor the page was requested
            // at, so the refresh indicator is cleared before the list update in both cases.
            f.reflectNewUserDataToList(result, mCursor)
            fennoRiaActivity.onFennoRiaPageLoaded()

            val targetScreenName = f.paneInfo.getParam("SCREEN_NAME")
            // Saving needs an explicit SCREEN_NAME equal to the tab account; a pane that fell back
            // to tabAccountScreenName without that parameter is not saved.
            if (targetScreenName != null && targetScreenName == f.tabAccountScreenName) {
                // 自分のアカウントの情報の場合にはDBに保存する
                when (f.paneType) {
                    PaneType.FOLLOW, PaneType.FOLLOWER -> {
                        if (result != null) {
                            f.launch(Dispatchers.Main) {
                                // The save runs in a coroutine on the main dispatcher after a 300
                                // ms pause, so it happens after the list has already been updated.
                                delay(300)
                                val start = System.currentTimeMillis()
                                val inserted = f.userInfoRepository.saveUsers(result)
                                MyLog.ddWithElapsedTime("saved, inserted=[$inserted" + "records] elapsed[{elapsed}ms]", start)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        } else {
            MyLog.w("バックグラウンドなので終了する")
        }
    }

}
