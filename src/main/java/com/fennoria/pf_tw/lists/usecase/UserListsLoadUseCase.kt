/*
 * Loads the Twitter lists a user owns, or the lists they are a member of, for the fragment's pane,
 * then shows them. load starts a coroutine on the fragment and runs fetchUserLists on the IO
 * dispatcher inside networkLoading. fetchUserLists picks the API call from the pane type and saves
 * the raw JSON under the pane's cache filename. Back in load, the fragment's shared status list is
 * cleared, the new data is applied and an unread-count update is signalled. Exceptions are passed
 * to the view model's handleException.
 */
package com.fennoria.pf_tw.lists.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.v1
import com.fennoria.domain.PaneType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_tw.lists.TwListsFragment

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class UserListsLoadUseCase(val f: TwListsFragment) {
    private val logger: MyLogger = f.logger


    /**
     * Returns null for other pane types, for a null response, or when the view model's current job
     * has stopped; in each of these cases nothing is cached.
     */
    private suspend fun fetchUserLists(twitter: Twitter): ResponseList<UserList>? {
        val paneInfo = f.paneInfo
        val screenName = paneInfo.param.screenName
        val result = when (paneInfo.type) {
            PaneType.TW_LISTS -> {
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LISTS", "getUserLists") {
                    // A screen name in the pane parameters targets that user; without one, the tab
                    // account's numeric id is used.
                    if (screenName != null) {
                        logger.dd("getUserLists[$screenName]")
                        TPTwitterAPIGate(logger).call("v1.getUserLists") {
                            twitter.v1.getUserLists(screenName.rawValue, true)
                        }
                    } else {
                        logger.dd("getUserLists[${f.pagerFragmentViewModel.tabAccountIdWIN}]")
                        TPTwitterAPIGate(logger).call("v1.getUserLists") {
                            twitter.v1.getUserLists(f.pagerFragmentViewModel.tabAccountIdWIN.accountId.valueAsLong, true)
                        }
                    }
                }
            }
            PaneType.TW_LISTS_MEMBERSHIPS -> {
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LISTS_MEMBERSHIPS", "getUserListMemberships") {
                    if (screenName != null) {
                        logger.dd("getUserListMemberships[${screenName}]")
                        TPTwitterAPIGate(logger).call("v1.getUserListMemberships") {
                            // Cursor -1 asks the memberships endpoint for its first page only.
                            twitter.v1.getUserListMemberships(screenName.rawValue, -1)
                        }
                    } else {
                        logger.dd("getUserListMemberships[${f.pagerFragmentViewModel.tabAccountIdWIN}]")
                        TPTwitterAPIGate(logger).call("v1.getUserListMemberships") {
                            twitter.v1.getUserListMemberships(f.pagerFragmentViewModel.tabAccountIdWIN.accountId.valueAsLong, -1)
                        }
                    }
                }
            }
            else -> {
                null
            }
        }
        if (result == null) {
            MyLog.i("result is null")
            return null
        }

        // Checked after the network call, so a load that was cancelled meanwhile neither writes
        // the cache nor returns data.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            MyLog.i("task canceled")
            return null
        }

        // 取得完了後にキャッシュに保存する
        val cacheFilename = paneInfo.cacheFilename
        if (cacheFilename != null) {
            // 保存する
            logger.dd("UserListsLoadTask save: 保存 result[${result.size}]")
            // getRawJSON gives back the response text as it was received, and that text is what
            // gets cached.
            val rawJSON = TwitterObjectFactory.getRawJSON(result)
            f.accountCacheFileDataStore.saveAsString(cacheFilename, rawJSON)
        }
        return result
    }

    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        fetchUserLists(Twitter4JUtil.getTwitterInstance(f.tabAccountId))
                    }
                }
                logger.dd("loaded[${result?.size}]")
                // The last-loaded time moves only on success.
                if (result != null) {
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }

                // yield throws CancellationException if this coroutine was cancelled, and the
                // catch below then hands it to handleException.
                yield()

                // A null result is reported with handleException(null) but still runs the steps
                // below, so the list is cleared and given null.
                if (result == null) {
                    f.pagerFragmentViewModel.handleException(null)
                }

                f.setSwipeRefreshLayoutRefreshing(false)

                f.sharedTimelineFragmentViewModel.getStatusListOperator().clear()
                f.reflectNewUserListDataToList(result)

                // 未読数更新の通知
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
