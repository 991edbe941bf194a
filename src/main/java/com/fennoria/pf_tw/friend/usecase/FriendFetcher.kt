/*
 * Loads one page of Twitter users for a user-timeline pane and puts it into the fragment's list.
 * startAsync runs the fetch through FragmentCoroutineRunner with a Twitter instance, then passes
 * the result straight to the post step. The fetch chooses the API call by pane type and wraps each
 * call in the view model's profile rate-limit delegate and TPTwitterAPIGate. The post step updates
 * the UI only while the activity is in the foreground. For the account's own follow or follower
 * pane, it also saves the users to the data store in a delayed coroutine.
 */
package com.fennoria.pf_tw.friend.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.toTwUserInfo
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_tw.friend.TwUserTimelineFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.User

/**
 * mCursor is the paging cursor for this single page; it goes to every cursor-taking API call and
 * to reflectNewUserDataToList.
 */
class FriendFetcher(
    private val f: TwUserTimelineFragment,
    private val mCursor: Long
) {

    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel

    private val logger: MyLogger = pagerFragmentViewModel.logger

    /**
     * Suspends until the fetch returns, then runs the post step in the caller's coroutine, so the
     * UI updates only after the request has finished.
     */
    suspend fun startAsync() {
        val result =
            FragmentCoroutineRunner(pagerFragmentViewModel)
                .runWithTwitterInstance(null) { twitter ->
                    doInBackgroundWithInstanceFragment(twitter)
                }
        onPostExecuteWithContextFragment(result)
    }

    /**
     * Returns null in three cases: the pane type is unsupported, the API gives no list, or the
     * view model's current job stopped while the request was in flight.
     */
    private suspend fun doInBackgroundWithInstanceFragment(twitter: Twitter): PagableResponseList<User>? {
        val result: PagableResponseList<User>? = when (pagerFragmentViewModel.paneInfo.type) {
            PaneType.TW_FOLLOW -> {
                // Uses the pane's own screen name if set, otherwise the tab account's; both can be
                // null.
                val screenName = pagerFragmentViewModel.paneInfo.param.screenName?.rawValue ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
                // Page size comes from TPConfig's tweetGetCount on each call.
                val count = TPConfig(logger).tweetGetCount
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/FOLLOW", "getFriendsList")  {
                    TPTwitterAPIGate(logger)
                        .call("v1.getFriendsList") {
                            twitter.v1.getFriendsList(screenName, mCursor, count)
                        }
                }
            }
            PaneType.TW_FOLLOWER -> {
                val screenName =
                    pagerFragmentViewModel.paneInfo.param.screenName?.rawValue ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
                val count = TPConfig(logger).tweetGetCount
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/FOLLOWER", "getFollowersList") {
                    TPTwitterAPIGate(logger)
                        .call("v1.getFollowersList") {
                            twitter.v1.getFollowersList(screenName, mCursor, count)
                        }
                }
            }
            // Blocks take only the cursor, so they are fetched for the account the Twitter
            // instance belongs to.
            PaneType.TW_BLOCKS -> {
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/BLOCKS", "getBlocksList") {
                    TPTwitterAPIGate(logger)
                        .call("v1.getBlocksList") {
                            twitter.v1.getBlocksList(mCursor)
                        }
                }
            }
            PaneType.TW_LIST_MEMBER -> {
                // List panes are keyed by the pane's list id rather than by screen name.
                val listId = pagerFragmentViewModel.paneInfo.param.listIdAsLong
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LIST_MEMBER", "getUserListMembers") {
                    TPTwitterAPIGate(logger)
                        .call("v1.getUserListMembers") {
                            twitter.v1.getUserListMembers(listId, mCursor)
                        }
                }
            }
            PaneType.TW_LIST_SUBSCRIBERS -> {
                val listId = pagerFragmentViewModel.paneInfo.param.listIdAsLong
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LIST_SUBSCRIBERS", "getUserListSubscribers") {
                    TPTwitterAPIGate(logger)
                        .call("v1.getUserListSubscribers") {
                            twitter.v1.getUserListSubscribers(listId, mCursor)
                        }
                }
            }
            else -> null
        }
        if (result == null) {
            logger.i("result is null")
            return null
        }

        // A page that arrives after its job stopped is dropped, so the post step handles it like a
        // failed fetch.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.i("task canceled")
            return null
        }
        return result
    }

    private fun onPostExecuteWithContextFragment(result: PagableResponseList<User>?) {
        // The last-loaded time advances only on a non-null page, even if the activity is in the
        // background.
        if (result != null) {
            pagerFragmentViewModel.setLastLoadedTime()
        }

        // MainActivityが生きている場合だけ表示反映処理を続行
        if (f.fennoRiaActivity?.mIsForeground == true) {
            // A null result goes to handleException(null), but the UI updates below still run,
            // passing null to reflectNewUserDataToList.
            if (result == null) {
                // null => error
                pagerFragmentViewModel.handleException(null)
            }
            //////////////////////////////////////////////////////////////////////////////////////////
            // UI表示更新
            f.setSwipeRefreshLayoutRefreshing(false)
            // Gets the same cursor used for the request.
            f.reflectNewUserDataToList(result, mCursor)

            // 未読件数更新
            f.mainActivityViewModel.unreadCountUpdated.call()

            //////////////////////////////////////////////////////////////////////////////////////////
            // 自分のフォロー画面だった場合のみ、DB保存処理をキック
            val screenName = pagerFragmentViewModel.paneInfo.param.screenName
            // Saving requires an explicit pane screen name equal to the tab account's, so a pane
            // with no screen name is not saved even though its fetch fell back to that account.
            if (screenName != null && screenName == pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName) {
                when (pagerFragmentViewModel.paneType) {
                    PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                        result?.let { users ->
                            // DB保存プロセス起動遅延
                            pagerFragmentViewModel.viewModelScope.launch(Dispatchers.IO) {
                                // Waits 300 ms before mapping and saving; the launch is on
                                // viewModelScope, so it is not tied to this fetcher.
                                delay(300)
                                val start = System.currentTimeMillis()

                                val records = users.map {
                                    it.toTwUserInfo
                                }
                                val saved = f.userInfoDataStore.saveUsers(records)

                                // Elapsed time counts from after the delay, covering only the
                                // mapping and the save.
                                logger.ddWithElapsedTime("saved, inserted=[${saved}records] elapsed[{elapsed}ms]", start)
                            }
                        }
                    }
                    else -> {}
                }
            }
        } else {
            // In the background nothing is shown or saved.
            logger.ww("バックグラウンドなので終了する")
        }
    }
}
