/*
 * Shows a status and then loads the users who retweeted it. The status is resolved from DBCache or
 * the repository and shown as the first row, with a loading pager row and a spacer below it, and
 * the list is notified synchronously. A coroutine then fetches the retweeters and either reflects
 * them into the list and main view model or shows an error and clears the pager's loading state.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.widget.Toast

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.delay

/**
 * リツイートユーザー一覧を取得
 */
class LoadInitialRetweetedUsersUseCase(
    private val f: TimelineFragment,
) {
    private val logger: MyLogger = f.logger

    fun load() {
        val statusId = f.paneInfo.param.statusId!!.toLong()

        logger.dd("[$statusId]")
        // A statusId of -1 ends loading here, before any row is added.
        if (statusId == -1L) {
            logger.ee("no status id(null)")
            return
        }

        // ステータス情報準備(キャッシュから or 新規)
        val status = DBCache.sStatusCache.get(statusId) ?: f.rawDataRepository.loadStatus(statusId) ?: run {
            logger.ee("status is null")
            // A missing status is treated as fatal: a toast is shown and the hosting activity is
            // finished.
            Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
            f.activity?.finish()
            return
        }

        // 対象ツイートを表示する
        f.viewModel.mStatusList.add(StatusListData(status.id, status))
        f.viewModel.mLoadedIdSet.add(status.id.toString())

        val dummyListData: ListData = OneStatusLoaderListData(status.id)
        // The row is marked loading so that, on failure, setAllPagerObjectsNotLoading for
        // ONE_STATUS_LOADER can clear it.
        dummyListData.isPagerLoading = true
        f.viewModel.mStatusList.add(dummyListData)

        // ダミーオブジェクトを追加
        f.viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)

        f.coroutineTarget.launch {
            delay(100L)
            val result = RetweetedUsersLoadUseCase(f, statusId).loadAsync()

            // If the fragment no longer has a context when the load returns, the result is dropped
            // without touching the list.
            val context = f.safeGetContext() ?: return@launch
            logger.dd("result[${result?.size}]")
            if (result != null) {
                f.pagerFragmentViewModel.setLastLoadedTime()
            }
            // The refresh indicator is stopped on both outcomes.
            f.setSwipeRefreshLayoutRefreshing(false)
            if (result == null) {
                // Twitterエラー
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)

                // NG
                f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
            } else {
                // OK
                f.viewModel
                    .statusListOperator
                    .reflectRetweetedUsersToList(result, f.mainActivityViewModel)
                f.viewModel.notifyListDataChanged()

                // ビュー更新
                f.mainActivityViewModel.addPagesForRetweetedUsers(result)

                // 未読数更新
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
        }

        f.viewModel.notifyListDataChanged()
    }
}
