/*
 * Loads one page of users for the fragment's pane (follows, followers, blocks, list subscribers or
 * list members) and applies it to that fragment. startAsync runs the request step with a Twitter
 * instance from FragmentCoroutineRunner, then passes the result to the callback step. The request
 * step picks the API call from the pane type and returns null for an unsupported type, a null
 * response, or a job that is no longer running. The callback records the load time, stops unless
 * the activity is in the foreground, reports a null result as an error, and hands the page to the
 * fragment's list. For the follow and follower panes of the tab's own account, it also saves the
 * users in the background.
 */
package com.fennoria.pf_tw_timeline_fragment.friend.usecase

import android.content.Context

import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_timeline_fragment.friend.TwUserTimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import jp.quasatro.util.MyLogger

import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.User

/**
 * mCursor is the paging cursor sent to the API, and it is passed again with the result to
 * reflectNewUserDataToList.
 */
class FriendFetcher(
    private val f: TwUserTimelineFragment,
    val mCursor: Long
) {
    private val logger: MyLogger = f.logger

    /**
     * If safeGetContext returns null, the callback is skipped entirely, so the list is not updated
     * and the refresh indicator is not cleared.
     */
    suspend fun startAsync() {
        val result = FragmentCoroutineRunner.runWithTwitterInstance(f, null) {
            doInBackgroundWithInstanceFragment(it)
        }
        onPostExecuteWithContextFragment(result, f.safeGetContext() ?: return)
    }

    // バックグランド処理
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter): PagableResponseList<User>? {
        val it = f
        val paneInfo = it.paneInfo
        val pagerFragmentViewModel = it.pagerFragmentViewModel
        // Twitter API通信
        val result: PagableResponseList<User>? = when (paneInfo.type) {
            PaneType.TW_FOLLOW -> {
                // The pane's own screen name takes priority over the tab account's screen name; if
                // both are absent, null is passed to the API.
                val screenName = paneInfo.param.screenName?.rawValue ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
                // Only the follow and follower calls pass a page size; the blocks and list calls
                // send just the cursor.
                val count = TPConfig(logger).tweetGetCount
                // Each branch is wrapped by withProfileRateLimit with an endpoint label and method
                // name specific to that pane type.
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/FOLLOW", "getFriendsList") {
                    twitter.getFriendsList(screenName, mCursor, count)
                }
            }
            PaneType.TW_FOLLOWER -> {
                val screenName = paneInfo.param.screenName?.rawValue ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
                val count = TPConfig(logger).tweetGetCount
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/FOLLOWER", "getFollowersList") {
                    twitter.getFollowersList(screenName, mCursor, count)
                }
            }
            PaneType.TW_BLOCKS -> {
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/BLOCKS", "getBlocksList") {
                    twitter.getBlocksList(mCursor)
                }
            }
            PaneType.TW_LIST_SUBSCRIBERS -> {
                val listId = paneInfo.param.listIdAsLong
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LIST_SUBSCRIBERS", "getUserListSubscribers") {
                    twitter.getUserListSubscribers(listId, mCursor)
                }
            }
            PaneType.TW_LIST_MEMBER -> {
                val listId = paneInfo.param.listIdAsLong
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LIST_MEMBER", "getUserListMembers") {
                    twitter.getUserListMembers(listId, mCursor)
                }
            }
            else -> {
                // Any other pane type produces no request, and the callback treats it like a
                // failed one.
                null
            }
        }
        if (result == null) {
            logger.i("result is null")
            return null
        } else {
            // A response that arrives after the current job has stopped is discarded, so the
            // callback receives null.
            if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                // running
            } else {
                logger.i("task canceled")
                return null
            }
            return result
        }
    }

    // コールバック
    private fun onPostExecuteWithContextFragment(result: PagableResponseList<User>?, context: Context) {
        // The last loaded time is updated only when a page was actually received.
        result?.let {
            f.pagerFragmentViewModel.setLastLoadedTime()    // 最終更新日時を更新
        }

        // フォアグラウンドでなければ終了する
        if (f.fennoRiaActivity?.mIsForeground != true) {
            logger.ww("\u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u306a\u306e\u3067\u7d42\u4e86\u3059\u308b")
            return
        }

        //-----------------------------------------------------------------
        // エラー(同期、モーダル)
        //-----------------------------------------------------------------
        if (result == null) {
            // A null result from any of the causes above shows the common error, and the refresh
            // indicator is cleared either way.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        }
        f.setSwipeRefreshLayoutRefreshing(false)


        //-----------------------------------------------------------------
        // 通信終了後の行動(同期、非モーダル)
        //-----------------------------------------------------------------
        // リストに結果を反映
        f.reflectNewUserDataToList(result, mCursor)
        // 未読数表示を更新しておく
        f.mainActivityViewModel.unreadCountUpdated.call()

        // Follow/Follower タイムライン時のみデータベースに保存する
        // Note: 監視対象が自分の場合のみ
        val paneInfo = f.paneInfo
        val screenNameOfTarget = paneInfo.param.screenName
        // A pane whose screen name is null is never saved, even when the request fell back to the
        // tab account's name.
        if (screenNameOfTarget != null && screenNameOfTarget == f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName) {
            when (f.paneType) {
                PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                    if (result != null) {
                        // The save runs on the Default dispatcher in the fragment's scope, after a
                        // 300 ms wait, so it does not block the list update.
                        f.launch(Dispatchers.Default) {
                            // 少し待ってからデータベースに保存する
                            delay(300)
                            val startTime = System.currentTimeMillis()
                            // The returned insert count and the elapsed time since startTime are
                            // written to the log.
                            val insertedCount = f.userInfoDataStore.saveUsers(result)
                            logger.ddWithElapsedTime("saved, inserted=[${insertedCount}records] elapsed[{elapsed}ms]", startTime)
                        }
                    }
                }
                else -> {
                    // 何もしない
                }
            }
        }
    }
}
