/*
 * Loads the Twitter lists for a lists pane in the background and hands them to the owning
 * ListsFragment on the main thread. The background step chooses owned lists or list memberships
 * from the pane type. It asks by the pane's target screen name, or by the tab account's user id
 * when that name is null, and records the rate-limit status whether the call succeeds or throws. A
 * non-null result is written as raw JSON to the pane's cache file when one is set. The
 * post-execute step drops the result unless the fragment is alive, the account is unchanged and
 * this task is still the fragment's current task.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import android.content.Context

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.PaneType
import com.fennoria.lists_timeline_fragment_impl.ListsFragment

import jp.quasatro.util.MyLog

import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class UserListsLoadTask(fragment: ListsFragment) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>?, ListsFragment>(fragment) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: ListsFragment, vararg params: String?): ResponseList<UserList>? {
        try {
            val listsTimeisString = "/twitter/" + f.paneType
            f.firebaseAnalytics.selectItem(listsTimeisString, f.requireContext())

            var result: ResponseList<UserList>?= null

            val paneInfo = f.paneInfo
            val targetScreenName = paneInfo.targetScreenName

            // Any other pane type matches no branch, so result stays null and the method returns
            // null below.
            when (paneInfo.type) {
                PaneType.LISTS -> {
                    result = f.lastTwitterRequestDelegate.withProfile("getUserLists") {
                        if (targetScreenName == null) {
                            MyLog.d("getUserLists[" + f.tabAccountUserId.value + "]")
                            twitter.getUserLists(f.tabAccountUserId.value)
                        } else {
                            MyLog.d("getUserLists[$targetScreenName]")
                            twitter.getUserLists(targetScreenName)
                        }
                    }
                }
                PaneType.LISTS_MEMBERSHIPS -> {
                    result = f.lastTwitterRequestDelegate.withProfile("getUserListMemberships") {
                        if (targetScreenName == null) {
                            MyLog.d("getUserListMemberships[" + f.tabAccountUserId.value + "]")
                            // The -1L cursor asks for the first page, and only this one call is
                            // made, so later pages of memberships are not fetched.
                            twitter.getUserListMemberships(f.tabAccountUserId.value, -1L)
                        } else {
                            MyLog.d("getUserListMemberships[$targetScreenName]")
                            twitter.getUserListMemberships(targetScreenName, -1L)
                        }
                    }
                }
            }
            if (result == null) {
                MyLog.i("result is null")
                return null
            }
            // This is checked after the network call, so a cancelled job neither writes the cache
            // nor updates the rate-limit status.
            if (!f.isCurrentJobRunning) {
                MyLog.i("task canceled")
                return null
            }

            val filename = paneInfo.cacheFilename
            if (filename != null) {
                MyLog.d("UserListsLoadTask save: 保存 result[" + result?.size + "]")
                // The response's raw JSON is what goes into the cache file, not a re-serialised
                // copy.
                val json = TwitterObjectFactory.getRawJSON(result)
                f.dumpTabAccountCacheFile(mContextRef.get() as Context, filename, json)
            }

            f.lastRateLimitStatus = result.rateLimitStatus
            return result
        } catch (e: TwitterException) {
            // The rate limit is stored before rethrowing, so the fragment still learns its quota
            // after a failed request.
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(result: ResponseList<UserList>?, mContext: Context, f: ListsFragment) {
        MyLog.d("UserListsLoadTask.onPostExecute")
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // Returns when this task is no longer the fragment's current one, so a superseded load
        // cannot overwrite newer data.
        if (!f.unsetCurrentTask(this)) {
            return
        }

        // The last-loaded time is updated even when the activity is in the background.
        if (result != null) {
            // 最終ロード時刻を更新する
            f.setLastLoadedTime()
        }

        // メイン画面を表示しているときのみ処理を行う
        // (mainActivity が null の可能性に備える)
        val fennoRiaActivity: FennoRiaInterface? = f.fennoRiaActivity
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            // A null result still runs the steps below, so the refresh indicator stops and the
            // list is cleared in either case.
            if (result == null) {
                // 異常発生
                showCommonTwitterErrorMessageToast()
            }
            f.setSwipeRefreshLayoutRefreshing(false)

            f.statusListOperator.clear()
            f.reflectNewUserListDataToList(result)
            f.mainActivityViewModel.unreadCountUpdated.call()
        } else {
            // バックグラウンドなので終了する
            MyLog.w("バックグラウンドなので終了する")
        }
    }
}
