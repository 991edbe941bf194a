/*
 * Loads the user lists shown in a lists pane. fetchUserLists picks the API from the pane type and
 * from whether the pane names a screen name. It caches the raw JSON only while the view model's
 * current job is still running. load runs the fetch on the IO dispatcher inside the fragment's
 * coroutine scope, then updates the refresh state, the list contents and the unread counts, and
 * shows an error when the result is null.
 */
package com.fennoria.pf_tw_lists_fragment.usecase

import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_lists_fragment.TwListsFragment
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class UserListsLoadUseCase(val f: TwListsFragment) {

    private val logger = f.logger

    /**
     * Returns null for pane types other than TW_LISTS and TW_LISTS_MEMBERSHIPS, when the API
     * result is null, or when the current job has stopped; otherwise it returns the fetched lists.
     */
    internal fun fetchUserLists(twitter: Twitter): ResponseList<UserList>? {
        val paneInfo = f.paneInfo
        val target = paneInfo.param.screenName
        val result = when (paneInfo.type) {
            PaneType.TW_LISTS -> {
                // A screen name in the pane parameters selects that user; otherwise the tab's own
                // account id is queried.
                if (target != null) {
                    f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        apiPathForLog = "/twitter/LISTS",
                        twitterMethodNameForLog = "getUserLists"
                    ) {
                        MyLog.d("getUserLists[$target]")
                        twitter.getUserLists(target.rawValue, true)
                    }
                } else {
                    f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        apiPathForLog = "/twitter/LISTS",
                        twitterMethodNameForLog = "getUserLists"
                    ) {
                        MyLog.d("getUserLists[" + f.pagerFragmentViewModel.getTabAccountIdWIN() + "]")
                        twitter.getUserLists(
                            f.pagerFragmentViewModel.getTabAccountIdWIN().accountId.valueAsLong,
                            true
                        )
                    }
                }
            }
            PaneType.TW_LISTS_MEMBERSHIPS -> {
                if (target != null) {
                    f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        apiPathForLog = "/twitter/LISTS_MEMBERSHIPS",
                        twitterMethodNameForLog = "getUserListMemberships"
                    ) {
                        MyLog.d("getUserListMemberships[$target]")
                        // Cursor -1 fetches only the first page of memberships; no further pages
                        // are requested.
                        twitter.getUserListMemberships(target.rawValue, -1L)
                    }
                } else {
                    f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        apiPathForLog = "/twitter/LISTS_MEMBERSHIPS",
                        twitterMethodNameForLog = "getUserListMemberships"
                    ) {
                        MyLog.d("getUserListMemberships[" + f.pagerFragmentViewModel.getTabAccountIdWIN() + "]")
                        twitter.getUserListMemberships(
                            f.pagerFragmentViewModel.getTabAccountIdWIN().accountId.valueAsLong,
                            -1L
                        )
                    }
                }
            }
            else -> {
                null
            }
        }

        return when {
            result == null -> {
                MyLog.i("result is null")
                null
            }
            // A result that arrives after the job stopped is neither cached nor returned, so a
            // canceled load never overwrites the cache.
            f.pagerFragmentViewModel.isCurrentJobRunning() -> {
                // Without a cache file name, nothing is written, but the result is still returned.
                paneInfo.cacheFilename?.let {
                    MyLog.d("UserListsLoadTask save: 保存 result[" + result.size + "]")
                    val jsonString = TwitterObjectFactory.getRawJSON(result)
                    val cache = f.accountCacheFileDataStore
                    cache.saveAsString(it, jsonString!!)
                }
                // This returns from fetchUserLists directly, not just from the when branch.
                return result
            }
            else -> {
                MyLog.i("task canceled")
                null
            }
        }
    }

    /**
     * Starts a load in the fragment's coroutine scope and does not wait for it.
     */
    fun load() {
        f.launch(f.coroutineContext) {
            try {
                // 読み込み開始
                val result = FragmentCoroutineUtil.networkLoading(f) {
                    // The blocking Twitter4J calls run on the IO dispatcher, so they stay off the
                    // main thread.
                    withContext(Dispatchers.IO) {
                        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                        fetchUserLists(twitter)
                    }
                }
                MyLog.dd("loaded[${result?.size}]")

                // 読み込み成功
                if (result != null) {
                    // 最後にロードした日時を記録
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }
                // yield is a cancellation point: if the coroutine was canceled during the load, it
                // throws CancellationException here, which the catch below handles.
                yield()

                // エラー表示
                if (result == null) {
                    // A null result (unsupported pane, stopped job or empty response) shows the
                    // common error with no exception attached.
                    FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, null)
                }

                // 表示更新
                f.setSwipeRefreshLayoutRefreshing(false)
                // The shared status list is cleared before the new lists are applied, even when
                // the result is null.
                f.sharedTimelineFragmentViewModel.statusListOperator.clear()
                f.reflectNewUserListDataToList(result)
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // The error message is shown only when the activity exists and is in the
                // foreground; otherwise the failure is only logged.
                if (f.fennoRiaActivity?.mIsForeground != true) {
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
