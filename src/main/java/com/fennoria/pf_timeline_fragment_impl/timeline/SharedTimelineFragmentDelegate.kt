/*
 * Shared lifecycle and loading logic for a timeline pager fragment: it gates the initial DB load,
 * cancels a running fetch, decides whether a caller should retry, and saves scroll state on pause.
 * The actual loader is passed in as a lambda, so this class only decides whether and when it runs.
 * It reads and writes the view model's DBLoadState. startInitialDBLoader may set it to Preparing.
 * onStopLogic returns Running or Preparing to the not-yet state, so a later call can load again.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline_fragment_impl.DBLoadState
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.usecase.SaveScrollInfoUseCase

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent

class SharedTimelineFragmentDelegate(
        private val fragment: PagerFragmentImpl,
        private val viewModel: TimelineFragmentViewModelImpl
): KoinComponent {
    /**
     * Both values are read from the fragment on first use rather than at construction.
     */
    private val logger by lazy { fragment.logger }
    private val pagerFragmentViewModel by lazy {
        fragment.pagerFragmentViewModel
    }

    // 初回のDBロードを開始する(CurrentFragmentでなければ遅延する)
    fun startInitialDBLoader(dbLoadState: DBLoadState, doStartInitialDBLoader: () -> Unit) {
        // Done, Running and Preparing all return without loading, so repeated calls never start a
        // second load; only other states reach the login and current-fragment checks.
        when (dbLoadState.state) {
            DBLoadState.State.Done -> {
                logger.dd("DBロード済みなのでロードキャンセル")
            }
            DBLoadState.State.Running -> {
                logger.dd("DBロード中なのでロードキャンセル")
            }
            DBLoadState.State.Preparing -> {
                logger.dd("DBロード予約中なのでロードキャンセル")
            }
            else -> {
                if (!fragment.accountProvider.isAlreadyLogin()) {
                    logger.dd("未認証なのでDBロードしない")
                    return
                }

                if (fragment.isCurrentFragment()) {
                    logger.dd("遅延なしでDBローダー開始")
                    doStartInitialDBLoader()
                } else {
                    // preparing
                    dbLoadState.setPreparing()
                    logger.dd("CurrentFragmentではないので遅延する: preparing doStartInitialDBLoader")
                    // The delayed load runs in the view lifecycle scope, so it is dropped if the
                    // fragment's view goes away before the 300 ms delay ends.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        delay(300L)
                        // After the delay it loads only if the state is still Preparing; if
                        // onStopLogic reset it or another path started the load, it just logs. The
                        // state goes back to not-yet before the loader runs, so the loader sees a
                        // fresh state.
                        if (dbLoadState.state == DBLoadState.State.Preparing) {
                            // 遅延後もPreparingのままならロードする
                            dbLoadState.setNotYet()
                            doStartInitialDBLoader()
                        } else {
                            // 既にRunning/Doneなどになっている
                            logger.dd("cancel [$dbLoadState]")
                        }
                    }
                    return
                }
            }
        }
    }

    fun startInitialDBLoaderIfNotLoadedYet(doStartInitialDBLoader: () -> Unit): Boolean {
        // This applies only to DB-storable panes whose last load time is unknown (0 or less).
        // Returning true tells the caller this path handled it, while false lets the caller go on
        // with its normal reload.
        if (fragment.paneInfo.isDBStorableType() && pagerFragmentViewModel.mLastLoadedTime <= 0) {
            logger.dd("前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など), lastLoadedTime[${pagerFragmentViewModel.mLastLoadedTime}], dbLoadState[${viewModel.dbLoadState}]")
            if (viewModel.dbLoadState.isRunningOrPreparing()) {
                logger.dd("DBロード中なので終了, dbLoadState[${viewModel.dbLoadState}]")
                // DBロード中
                return true
            }

            // An empty list with no load running or pending means an earlier load was cut off, so
            // it is started again.
            if (viewModel.statusListSize == 0) {
                // 前回の取得時刻が不明かつ表示が空なら自動ロードする
                logger.dd("DBロード中にホームボタン押下でバックグラウンドに移動していたパターンっぽい -> 自動ロードする, dbLoadState[${viewModel.dbLoadState}]")
                doStartInitialDBLoader()
            }
            return true
        }
        return false
    }

    fun doCancelTask() {
        // Nothing happens when no job runs. Otherwise the job info is cleared first, then the
        // refresh spinner and any pager rows' loading flags are turned off so the UI matches the
        // cancelled state.
        if (!pagerFragmentViewModel.isCurrentJobRunning()) return
        pagerFragmentViewModel.clearCurrentJobInfo()
        fragment.setSwipeRefreshLayoutRefreshing(false)

        run {
            // ページャローディング表示のキャンセル
            for (data in viewModel.mStatusList) {
                if (data.type == ListData.Type.PAGER && data.pagerLoading) {
                    data.pagerLoading = false
                }
            }
            // One notify after the loop covers every row that was reset.
            viewModel.notifyListDataChanged()
        }
        fragment.mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    fun isNeedRetry(): Boolean {
        val msg: String
        msg = when {
            // Conditions are checked in order, and the first match is logged and returns true. The
            // last check needs items, for example 5 items but no visible position yet, which means
            // layout has not finished.
            pagerFragmentViewModel.isCurrentJobRunning() -> {
                "通信中なのでリトライ"
            }
            fragment.mSwipeRefreshLayout == null -> {
                "UI構築中なのでリトライ(1)"
            }
            viewModel.statusListSize > 0 && fragment.mRecyclerViewPresenter.layoutManager.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION -> {
                // データはあるが表示中の項目がまだないのでリトライ
                "UI構築中なのでリトライ(2)"
            }
            else -> {
                return false
            }
        }
        logger.dd(msg)
        return true
    }

    fun onDestroyLogic() {
        logger.dd("■", viewModel.logDumpText)

        fragment.mRecyclerViewPresenter.clearOnScrollListeners()
    }

    fun onPauseLogic() {
        logger.dd("■", "start")

        // スクロール状態を保存する
        SaveScrollInfoUseCase(fragment, viewModel).saveScrollInfo(false)

        logger.dd("■", "done")
    }

    fun onStopLogic() {
        logger.dd("■", viewModel.logDumpText)

        // Resetting here lets the next startInitialDBLoader call load instead of being skipped as
        // already running or reserved.
        when (viewModel.dbLoadState.state) {
            DBLoadState.State.Running, DBLoadState.State.Preparing -> {
                logger.dd("dbLoadStateを戻す")
                viewModel.dbLoadState.setNotYet()
            }
            else -> {
            }
        }
    }

}
