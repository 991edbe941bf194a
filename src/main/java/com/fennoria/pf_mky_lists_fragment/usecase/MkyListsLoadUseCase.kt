/*
 * Loads the user's Misskey lists for a lists pane and shows them in the fragment. load starts a
 * coroutine on the fragment and runs fetchLists on the IO dispatcher inside the network-loading
 * wrapper. It then updates the fragment's UI and view models in order. fetchLists calls the API
 * only for MKY_LISTS panes and writes the raw JSON to the pane's cache file.
 */
package com.fennoria.pf_mky_lists_fragment.usecase

import com.fennoria.domain.PaneType
import com.fennoria.pf_mky_lists_fragment.MkyListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.api.request.UsersListsListRequest

class MkyListsLoadUseCase(val f: MkyListsFragment) {
    private val logger: MyLogger = f.logger

    suspend fun fetchLists(
        misskey: Misskey
    ): List<misskey4j.entity.List>? {
        val paneInfo = f.paneInfo
        // Any other pane type yields null, so load goes on to show the common error message.
        val result = when (paneInfo.type) {
            PaneType.MKY_LISTS -> {
                // プロフィール系APIのレートリミットを考慮して取得する
                f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                    "/m/LISTS",
                    "getUserLists"
                ) {
                    logger.dd("getUserLists")
                    misskey.lists().list(UsersListsListRequest.builder().build())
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
        // Checked after the request returns, so a cancelled pager job neither writes the cache nor
        // returns data.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            MyLog.i("task canceled")
            return null
        }
        // キャッシュに保存
        paneInfo.cacheFilename?.let { filename ->
            logger.dd("保存 result[${result.get().size}][${result.json.length}B]")
            // The response's raw JSON is cached as-is, not re-serialized from the parsed lists.
            f.accountCacheFileDataStore.saveAsString(filename, result.json)
        }
        return result.get().toList()
    }

    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val newListData = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        val misskey = Misskey4jUtil.getMisskeyInstance(f.tabAccountIdWIN, logger)
                        fetchLists(misskey)
                    }
                }
                MyLog.dd("loaded[${newListData?.size}]")

                // 読み込み成功時の処理
                if (newListData != null) {
                    // The last-loaded time advances only on success; a null result leaves it
                    // unchanged.
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }

                // 協調的にキャンセルされるように yield する
                yield()

                // A null result shows the error but does not stop here: the spinner is cleared,
                // the list is emptied and reflectNewListDataToList still receives null.
                if (newListData == null) {
                    FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, null)
                }

                f.setSwipeRefreshLayoutRefreshing(false)                                // 一覧更新完了

                // クリアしてから追加する
                f.sharedTimelineFragmentViewModel.statusListOperator.clear()

                f.reflectNewListDataToList(newListData)

                // 未読数の更新をViewModelに通知する
                f.mainActivityViewModel.unreadCountUpdated.call()

            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)

                // バックグラウンドなら何もしない
                val activity = f.fennoRiaActivity
                // Errors while there is no activity or it is in the background are only logged,
                // with no message shown.
                if (activity == null || ! activity.mIsForeground) {
                    logger.ww("バックグランドなので終了する")
                    return@launch
                }

                // エラー
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }
}
