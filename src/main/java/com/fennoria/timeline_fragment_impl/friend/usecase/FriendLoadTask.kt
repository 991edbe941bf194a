/*
 * Loads one page of users for a follow, follower, block or list pane from Twitter through
 * twitter4j, picking the API call by the pane type and the cursor it was given. The background
 * step logs an analytics event, runs the request through the fragment's
 * lastTwitterRequestDelegate, and stores the rate-limit status on the fragment. If the fragment's
 * current job has stopped, the page is dropped. The post-execute step goes on only while the
 * fragment is alive, its Twitter user is unchanged and this task is still its current task. It
 * then updates the refresh indicator, the list and the unread badge, and for the tab account's own
 * follows or followers it saves the users after a short delay.
 */
package com.fennoria.timeline_fragment_impl.friend.usecase

import android.content.Context

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.friend.FriendTimelineFragment

import jp.quasatro.util.MyLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

/**
 * mCursor is the twitter4j paging cursor of the page to fetch, and the same value is passed to
 * reflectNewUserDataToList along with the result.
 */
class FriendLoadTask(
    fragment: FriendTimelineFragment,
    private val mCursor: Long,
    private val firebaseAnalytics: FirebaseAnalyticsCompat
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, PagableResponseList<User>?, FriendTimelineFragment>(fragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: FriendTimelineFragment,
        vararg params: String
    ): PagableResponseList<User>? {
        return try {
            val paneInfo = f.paneInfo
            val type = paneInfo.type
            firebaseAnalytics.selectItem("/twitter/$type", f.requireContext())
            val result: PagableResponseList<User>? = when (type) {
                PaneType.LIST_MEMBER -> {
                    // A missing LIST_ID falls back to -1, which is passed to the API unchanged.
                    val listId = paneInfo.getParamAsLong("LIST_ID", -1)
                    f.lastTwitterRequestDelegate.withProfile("getUserListMembers") { twitter.getUserListMembers(listId, mCursor) }
                }
                PaneType.LIST_SUBSCRIBERS -> {
                    val listId = paneInfo.getParamAsLong("LIST_ID", -1)
                    f.lastTwitterRequestDelegate.withProfile("getUserListSubscribers") { twitter.getUserListSubscribers(listId, mCursor) }
                }
                else -> {
                    // With no target screen name set, the pane shows the tab's own account.
                    val targetScreenName = paneInfo.targetScreenName ?: f.tabAccountScreenName
                    val count = TPConfig.getTweetGetCount(mContextRef.get())
                    when (type) {
                        PaneType.FOLLOW -> f.lastTwitterRequestDelegate.withProfile("getFriendsList") { twitter.getFriendsList(targetScreenName, mCursor, count) }
                        PaneType.FOLLOWER -> f.lastTwitterRequestDelegate.withProfile("getFollowersList") { twitter.getFollowersList(targetScreenName, mCursor, count) }
                        // Any other pane type yields null here, and the check below turns that
                        // into a null result.
                        PaneType.BLOCKS -> f.lastTwitterRequestDelegate.withProfile("getBlocksList") { twitter.getBlocksList(mCursor) }

                        else -> null
                    }
                }
            }
            when {
                result == null -> {
                    MyLog.i("result is null")
                    null
                }
                // A page that arrives after the fragment's job has stopped is returned as null,
                // and its rate limit is not stored.
                !f.isCurrentJobRunning -> {
                    MyLog.i("task canceled")
                    null
                }
                else -> {
                    f.lastRateLimitStatus = result.rateLimitStatus
                    result
                }
            }
        } catch (e: TwitterException) {
            // The rate-limit status is kept even when the request fails, and the exception is then
            // rethrown to the base task.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(result: PagableResponseList<User>?, context: Context, f: FriendTimelineFragment) {
        // キャンセル判定
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // If the fragment no longer holds this task as its current task, the result is discarded.
        if (!f.unsetCurrentTask(this)) {
            return
        }
        if (result != null) {
            // Only a non-null result moves the last-loaded time.
            f.setLastLoadedTime()
        }
        val fennoRiaActivity = f.getFennoRiaActivity()
        // When the activity is missing or in the background, the load time has already been
        // updated, but the UI and the saved users are left untouched.
        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
            MyLog.w("バックグラウンドなので終了する")
            return
        }

        // エラーメッセージ表示
        if (result == null) {
            showCommonTwitterErrorMessageToast()
        }

        // SwipeRefreshLayoutのくるくる解除
        f.setSwipeRefreshLayoutRefreshing(false)

        // リスト更新する
        f.reflectNewUserDataToList(result, mCursor)

        // 未読バッジ更新
        f.mainActivityViewModel.unreadCountUpdated.call()

        // テーブルに保存
        val targetScreenName = f.paneInfo.targetScreenName
        // Users are saved only when the pane's target screen name equals the tab account's own
        // name. A null target skips saving, even though the fetch itself used the tab account in
        // that case.
        if (targetScreenName != null && targetScreenName == f.tabAccountScreenName) {
            when (f.paneType) {
                PaneType.FOLLOW, PaneType.FOLLOWER -> {
                    if (result != null) {
                        f.launch(Dispatchers.Default) {
                            // 直後ではなく遅延させて保存する
                            delay(300)

                            // elapsed holds the start time, and the logging call receives it to
                            // work out the duration.
                            val elapsed = System.currentTimeMillis()
                            val inserted = f.getUserInfoRepository().saveUsers(result)
                            MyLog.ddWithElapsedTime("saved, inserted=[${inserted}records] elapsed[{elapsed}ms]", elapsed)
                        }
                    }
                }
            }
        }
    }
}
