/*
 * Loads the lists a user owns or subscribes to, chosen by the pane type, and rebuilds the
 * fragment's rows from them. The background step uses the pane's SCREEN_NAME param when present
 * and the tab account's user id otherwise, and runs the call through
 * withLastTwitterRequestProfile. It then writes the raw JSON to the pane's cache file and records
 * the rate-limit status, which is also recorded from a TwitterException before it is rethrown. The
 * post step checks liveness and current-task ownership and stamps mLastLoadedTime on success. Only
 * while the activity is in the foreground does it clear and refill mStatusList and mLoadedIdSet,
 * stop the refresh spinner and signal page load.
 */
package com.fennoria.timeline_fragment_impl.lists.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment_impl.lists.ListsTimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class UserListsLoadTask(
    fragment: ListsTimelineFragment
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>?, ListsTimelineFragment>(
    fragment
) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: ListsTimelineFragment,
        vararg params: String
    ): ResponseList<UserList>? {
        try {
            var result: ResponseList<UserList>? = null

            f.firebaseAnalytics.selectContent("/twitter/" + f.paneType)

            val paneInfo = f.paneInfo
            val screenName = paneInfo.getParam("SCREEN_NAME")
            val paneType = paneInfo.type
            when (paneType) {
                PaneType.LISTS -> {
                    result = f.withLastTwitterRequestProfile("getUserLists") {
                        if (screenName != null) {
                            MyLog.d("getUserLists[$screenName]")
                            twitter.getUserLists(screenName)
                        } else {
                            MyLog.d("getUserLists[" + f.tabAccountUserId.value + "]")
                            twitter.getUserLists(f.tabAccountUserId.value)
                        }
                    }
                }
                PaneType.LISTS_SUBSCRIPTIONS -> {
                    result = f.withLastTwitterRequestProfile("getUserListSubscriptions") {
                        if (screenName != null) {
                            MyLog.d("getUserListSubscriptions[$screenName]")
                            // Cursor -1 asks for the first page of subscriptions, and only that
                            // one page is fetched.
                            twitter.getUserListSubscriptions(screenName, -1)
                        } else {
                            MyLog.d("getUserListSubscriptions[" + f.tabAccountUserId.value + "]")
                            twitter.getUserListSubscriptions(f.tabAccountUserId.value, -1)
                        }
                    }
                }
                else -> {
                    // 不要だけど、フェールセーフ
                }
            }

            // Pane types other than the two lists types leave result null, so nothing is cached
            // and null is returned.
            if (result == null) {
                MyLog.i("result is null")
                return null
            }

            // This is checked after the network call, so a load that was superseded or cancelled
            // while waiting neither writes the cache nor records a rate limit.
            if (!f.isCurrentJobRunning) {
                // 既に次のタスクに移っているかキャンセルされているので、後処理は行わない
                MyLog.i("task canceled")
                return null
            }

            // ファイル保存
            val cacheFilename = paneInfo.cacheFilename
            if (cacheFilename != null) {
                MyLog.d("UserListsLoadTask save: 保存 result[" + result.size + "]")
                val json = TwitterObjectFactory.getRawJSON(result)
                // The cache is only written for panes that have a cache filename; without one, the
                // result is still returned.
                f.dumpTabAccountCacheFile(mContextRef.get(), cacheFilename, json)
            }
            f.setLastRateLimitStatus(result.rateLimitStatus)
            return result
        } catch (e: TwitterException) {
            // The rate limit from the failed request is recorded too, and the same exception is
            // rethrown unchanged.
            f.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(
        list: ResponseList<UserList>?,
        context: Context,
        f: ListsTimelineFragment
    ) {
        // タスクの後始末
        MyLog.d("UserListsLoadTask.onPostExecute")

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        if (!f.unsetCurrentTask(this)) {
            return
        }

        if (list != null) {
            // The timestamp is set before the foreground check, so it advances on success even
            // when the rows are not rebuilt.
            f.mLastLoadedTime = System.currentTimeMillis()
            MyLog.d(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (FriendLoadTask)")
        }

        val fennoRiaActivity = f.fennoRiaActivity
        if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
            // フォアグラウンドの場合
            if (list == null) {
                // A null result still goes on to clear the rows and call
                // reflectNewUserListDataToList with null.
                showCommonTwitterErrorMessageToast()
            }

            f.setSwipeRefreshLayoutRefreshing(false)

            // Both the rows and the loaded-id set are emptied, so the refill starts from nothing
            // rather than appending to the previous load.
            f.mStatusList.clear()
            f.mLoadedIdSet.clear()

            // 走査しながらリストデータを追加する
            f.reflectNewUserListDataToList(list)

            // ページロード完了処理
            fennoRiaActivity.onFennoRiaPageLoaded()
        } else {
            // バックグラウンドなので終了する
            MyLog.w("バックグラウンドなので終了する")
            // In the background nothing is rebuilt, the refresh spinner is not stopped and page
            // load is not signalled.
            return
        }
    }
}
