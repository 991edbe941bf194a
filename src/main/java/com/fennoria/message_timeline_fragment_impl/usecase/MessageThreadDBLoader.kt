/*
 * Loads one direct-message thread for a pane from the local database and shows it in the
 * fragment's list. startAsync guards against overlapping runs with dbLoadState, waits briefly,
 * then calls getTabRecords on the IO dispatcher. getTabRecords reads the thread and fills mDMMap
 * with raw DirectMessage objects. Back in the launched coroutine, the list is rebuilt from the
 * thread rows plus mDMMap. dbLoadState goes to NotYet on cancel or account change, so a later call
 * can retry, and to Done otherwise.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabKey
import com.fennoria.message_timeline_fragment_impl.MessageThreadFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PerfLogManager
import com.fennoria.timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.DirectMessage

internal class MessageThreadDBLoader(
    private val f: MessageThreadFragment,
    private val mPaneInfo: PaneInfo
) {

    private val logger = f.logger

    @SuppressLint("UseSparseArrays")
    private val mDMMap = hashMapOf<Long, DirectMessage>()

    @WorkerThread
    private fun getTabRecords(pageName: String, f: MessageThreadFragment): List<TabRecord>? {
        val beginTime1 = System.currentTimeMillis()

        // tabIdを取得する(DB操作)
        val tabDataStore = f.tabDataStore
        // Looks up the EVENT_DM tab id for the tab account, creating the tab if it does not exist
        // yet.
        val tabId = tabDataStore.getTabIdOrCreate(f.getTabAccountId(), TabKey.EVENT_DM)
        val dmUserId = mPaneInfo.param.getUserId()
        logger.dd("load request, userId[$dmUserId]")

        val messageThread = f.messageDataStore.getMessageThread(
            tabId,
            dmUserId,
            showLatestOnBottom = TPConfig.showNewMessageFromBottom.value
        )

        logger.ddWithElapsedTime("[$pageName] loaded tab records, elapsed[{elapsed}ms]", beginTime1)

        // Checked after the database read so that no raw data is loaded for a fragment that has
        // already ended.
        if (!f.pagerFragmentViewModel.isFragmentAlive) {
            logger.dd("[$pageName] Fragment終了済みのためキャンセル")
            return null
        }

        // マップ取得
        val contents = DBLoaderUtil.getDidOfFirstNItem(messageThread, 0, 20)
        // Raw data is fetched only for the ids that getDidOfFirstNItem returns, and only when
        // there are any.
        if (contents.isNotEmpty()) {
            val mapLoadCount = f.rawDataRepository.loadRawDataToMap(RowType.DM,
                contents, null, mDMMap
            )
            logger.ddWithElapsedTime("[$pageName] loaded raw data[${mPaneInfo.tabKey}] [${mapLoadCount}items] elapsed[{elapsed}ms]", beginTime1)
        }

        // The fragment may have ended during the raw-data load, so liveness is checked again
        // before returning rows.
        if (!f.pagerFragmentViewModel.isFragmentAlive) {
            logger.dd("[$pageName] Fragment終了済みのためキャンセル")
            return null
        }

        logger.ddWithElapsedTime("[$pageName] loaded [${mPaneInfo.tabKey}] [${messageThread.size}items] elapsed[{elapsed}ms]", beginTime1)

        return messageThread
    }

    fun startAsync() {
        val pageName = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$pageName] preparing..., job: ${f.getJobStatus()}")
        // If setRunning refuses, another load holds the state and this call does nothing.
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("[$pageName] 多重実行防止のため終了")
            return
        }

        f.coroutineTarget.launch {
            // Created before the delay and the load, so an account switch during either one is
            // detected afterwards.
            val detector = AccountChangeDetector(f.accountProvider)
            logger.dd("[$pageName] delaying...")
            delay(300L)
            logger.dd("[$pageName] start")
            val changedStatusList = FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel,
                    onCancel = {
                        logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                        f.viewModel.dbLoadState.setNotYet()
                    },
                    block = {
                        withContext(Dispatchers.IO) {
                            val perfLog = PerfLogManager.sInstance.addLogItem("${this.javaClass.simpleName}:$pageName", "I")
                            try {
                                logger.dd("[$pageName] start")
                                f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                                perfLog?.addEvent("D")
                                // This return value becomes changedStatusList.
                                this@MessageThreadDBLoader.getTabRecords(pageName, f)
                            } finally {
                                perfLog?.finish()
                            }
                        }
                    })
            val miliSec = f.pagerFragmentViewModel.getElapsedSecSinceLastLoaded()
            if (changedStatusList != null) {
                logger.dd("[$pageName] elapsed[${miliSec}sec]")
            }

            // The loaded rows belong to the previous account, so they are dropped. Done is not set
            // and the unread count is not signalled.
            if (detector.isAccountIdChanged) {
                logger.dd("[$pageName] 再実行用にステータスを戻す dbLoadState[${f.viewModel.dbLoadState}]")
                f.viewModel.dbLoadState.setNotYet()
                return@launch
            }

            // Null (fragment ended) and empty (no rows) are handled the same way: the list is left
            // untouched.
            if (changedStatusList.isNullOrEmpty()) {
                logger.ww("[$pageName] done : DBがない")
            } else {
                val beginTime2 = System.currentTimeMillis()

                // Clearing before appending makes each load replace the list rather than add to
                // it.
                f.viewModel.statusListOperator.clear()
                f.viewModel.statusListOperator.appendDmThread(changedStatusList, mDMMap)

                logger.ddWithElapsedTime("[$pageName] TwitterObjectFactory: {elapsed}ms [${changedStatusList.size}objects]", beginTime2)

                f.viewModel.statusListOperator.addDummySpacer(heightInLineCount = 2.0)
                f.viewModel.notifyListDataChanged()

                if (f.mSwipeRefreshLayout != null) {
                    // Launched separately with a short delay so the scroll runs after the list
                    // change has been applied.
                    f.coroutineTarget.launch {
                        delay(10L) // リスト反映後にスクロールする
                        if (TPConfig.showNewMessageFromBottom.value) {
                            f.mRecyclerViewPresenter.scrollToPositionWithOffset(f.viewModel.mStatusList.size - 1, 0)
                        } else {
                            f.mRecyclerViewPresenter.scrollToPositionWithOffset(0, 0)
                        }
                    }
                }
            }

            // Runs for both empty and filled results, as long as the account did not change.
            f.mainActivityViewModel.unreadCountUpdated.call()
            f.viewModel.dbLoadState.setDone()
            logger.dd("[$pageName] 終了")
        }
    }
}
