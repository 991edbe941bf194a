/*
 * Loads the Misskey user lists for a lists pane and shows them in the fragment. load starts a
 * coroutine that runs fetchLists on the IO dispatcher inside a network-loading wrapper. It then
 * clears the shared status list and passes the new lists to the fragment. fetchLists calls the
 * lists API under a per-profile rate limit and stores the raw JSON in the account cache when the
 * pane has a cache filename. Errors from either stage go to the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mky_lists.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.PaneType
import com.fennoria.pf_fediverse.mky_lists.MkyListsFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.request.UsersListsListRequest

class MkyListsLoadUseCase(
    private val f: MkyListsFragment
) {
    private val logger: MyLogger = f.logger

    /**
     * Returns null when the pane type is not MKY_LISTS, when the call gives no result, or when the
     * current job has stopped running.
     */
    private suspend fun fetchLists(misskey: Misskey): List<misskey4j.entity.List>? {
        val paneInfo = f.paneInfo
        val result = when (paneInfo.type) {
            PaneType.MKY_LISTS -> {
                val key = "/m/LISTS"
                val operation = "getUserLists"
                f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(key, operation) {
                    logger.dd(operation)
                    misskey.lists().list(UsersListsListRequest.builder().build())
                }
            }
            else -> null
        }

        if (result == null) {
            MyLog.i("result is null")
            return null
        }

        // This is checked after the request returns, so a canceled load neither writes the cache
        // nor returns data.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning) {
            MyLog.i("task canceled")
            return null
        }

        // キャッシュ保存
        paneInfo.cacheFilename?.let { filename ->
            logger.dd("保存 result[" + result.get().size + "][" + result.json.length + "B]")
            f.accountCacheFileDataStore.saveAsString(filename, result.json)
        }

        return result.get().toList()
    }

    fun load() {
        f.launch(f.coroutineContext) {
            val listList: List<misskey4j.entity.List>? = try {
                FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        fetchLists(Misskey4jUtil.getMisskeyInstance(f.tabAccountIdWIN, logger))
                    }
                }.also {
                    // 読み込み済み時刻の登録
                    MyLog.dd("loaded[${it?.size}]")
                    // Only a non-null result records the load time.
                    if (it != null) {
                        f.pagerFragmentViewModel.setLastLoadedTime()
                    }
                }
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
                // Returning here skips the second block, so the refresh indicator is not turned
                // off on this path.
                return@launch
            }
            try {
                // Suspends once so a cancellation can take effect before the UI is touched.
                yield()

                // 結果を反映
                if (listList == null) {
                    // A null result still goes on: the list is cleared and
                    // reflectNewListDataToList receives null.
                    f.pagerFragmentViewModel.handleException(null)
                }
                f.setSwipeRefreshLayoutRefreshing(false)
                f.sharedTimelineFragmentViewModel.statusListOperator.clear()
                f.reflectNewListDataToList(listList)

                // 未読数更新の通知
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
