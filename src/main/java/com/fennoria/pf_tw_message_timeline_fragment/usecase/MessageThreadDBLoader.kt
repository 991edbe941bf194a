/*
 * Loads the direct-message thread with one partner user from the local database and fills the
 * thread fragment's list with it. startAsync blocks repeat runs through dbLoadState, waits
 * briefly, then runs getTabRecords on the IO dispatcher. getTabRecords reads the thread's tab
 * records and parses raw JSON for the leading records into dmMap. The records and dmMap are then
 * handed together to the list operator. The load state ends as Done, or goes back to NotYet when
 * the load is cancelled or the account changed in the meantime.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import android.annotation.SuppressLint
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.pf_timeline_fragment_impl.util.DBLoaderUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_message_timeline_fragment.TwMessageThreadFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PerfLogManager
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import twitter4j.DirectMessage
import twitter4j.TwitterObjectFactory

class MessageThreadDBLoader(private val f: TwMessageThreadFragment, private val mPaneInfo: PaneInfo) {
    val logger: MyLogger = f.logger

    /**
     * Keyed by did as a Long; getTabRecords fills it on the IO thread and appendDmThread reads it.
     * It is never cleared here, so entries from earlier loads remain.
     */
    @SuppressLint("UseSparseArrays")
    private val dmMap = HashMap<Long, DirectMessage>()

    private fun getTabRecords(caller: String, fragment: TwMessageThreadFragment): List<TabRecord>? {
        val start = System.currentTimeMillis()
        // The tab id is looked up for the fragment's account with the EVENT_DM key and created if
        // it does not yet exist.
        val tabId: TabId = fragment.tabDataStore.getTabIdOrCreate(fragment.tabAccountIdWIN, TabKey.EVENT_DM)
        val partnerUserId = mPaneInfo.param.userId
        logger.dd("load request, userId[$partnerUserId]")
        val tabRecords: List<TabRecord> =
            fragment.messageDataStore.getMessageThread(tabId, partnerUserId.toLong(), TPConfig.showNewMessageFromBottom.value)
        logger.ddWithElapsedTime("[$caller] loaded tab records, elapsed[{elapsed}ms]", start)

        // Fragmentが生存していたらRawデータをロード
        if (fragment.pagerFragmentViewModel.isFragmentAlive()) {
            // Only ids chosen from the records with start 0 and 20 get their raw JSON parsed;
            // later records keep no DirectMessage in dmMap.
            val targetIds: ArrayList<String> = DBLoaderUtil.getDidOfFirstNItem(tabRecords, 0, 20)

            // Rawデータを読み込んで追加
            if (targetIds.size > 0) {
                // The callback runs once per loaded JSON; a repeated did overwrites the earlier
                // DirectMessage.
                val count = fragment.rawDataRepository.loadRawJsonList(RowType.DM_EVENT, targetIds) { did, json ->
                    dmMap[did.toLong()] = TwitterObjectFactory.createDirectMessage(json)
                }
                logger.ddWithElapsedTime("[$caller] loaded raw data[${mPaneInfo.tabKey}] [${count}items] elapsed[{elapsed}ms]", start)
            }

            // Fragmentが生存していたら結果を返す
            if (fragment.pagerFragmentViewModel.isFragmentAlive()) {
                logger.ddWithElapsedTime("[$caller] loaded [${mPaneInfo.tabKey}] [${tabRecords.size}items] elapsed[{elapsed}ms]", start)
            } else {
                logger.dd("[$caller] Fragment終了済みのためキャンセル")
                return null
            }
        } else {
            logger.dd("[$caller] Fragment終了済みのためキャンセル")
            return null
        }

        // dmMap に RawData が満たされた
        return tabRecords
    }

    fun startAsync() {
        val defaultPageTitle = mPaneInfo.getDefaultPageTitle(f.requireContext())
        logger.dd("[$defaultPageTitle] preparing..., job: ${f.jobStatus}")
        // A false result means a load is already in progress, so this call returns without
        // launching anything.
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("[$defaultPageTitle] 多重実行防止のため終了")
            return
        }
        f.coroutineTarget.launch {

            val accountChangeDetector = AccountChangeDetector(f.accountProvider)

            logger.dd("[$defaultPageTitle] delaying...")
            delay(300)

            logger.dd("[$defaultPageTitle] start")
            // result holds the value of the IO block: getTabRecords' list, or null when the
            // fragment ended.
            val result = FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel, {
                // キャンセル時に初期状態に戻す
                logger.dd("キャンセルされたので再実行用に NotYet に戻しておく")
                f.viewModel.dbLoadState.setNotYet()
            }) {
                val caller = defaultPageTitle
                withContext(Dispatchers.IO) {
                    // addLogItem may return null, hence the safe calls; finish in finally runs
                    // even when loading throws or is cancelled.
                    val logItem = PerfLogManager.sInstance
                        .addLogItem(this::class.java.simpleName + ":" + caller, "I")
                    try {
                        logger.dd("[$caller] start")
                        f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                        logItem?.addEvent("D")
                        getTabRecords(caller, f)
                    } finally {
                        logItem?.finish()
                    }
                }
            }

            // コルーチン完了
            val elapsedSec = f.pagerFragmentViewModel.getElapsedSecSinceLastLoaded()
            if (result != null) {
                logger.dd("[$defaultPageTitle] elapsed[${elapsedSec}sec]")
            }

            //## ログイン中のアカウント（タブ）IDと、起動時のアカウントIDが一致しない場合

            if (accountChangeDetector.isAccountIdChanged()) {
                // 再実行用にステータスを戻す
                logger.dd("[$defaultPageTitle] 再実行用にステータスを戻す dbLoadState[${f.viewModel.dbLoadState}]")
                // The detector was created before the delay, so an account switch during the load
                // drops the result. It also skips the unread update and setDone, leaving NotYet so
                // that a later startAsync reruns.
                f.viewModel.dbLoadState.setNotYet()
                return@launch
            }
            // Both null (fragment ended) and an empty thread end up here, and the state still
            // becomes Done below.
            if (result.isNullOrEmpty()) {
                logger.ww("[$defaultPageTitle] done : DBがない")
            } else {
                val start = System.currentTimeMillis()

                // List初期化
                f.viewModel.statusListOperator.clear()

                // List追加
                f.viewModel.statusListOperator.appendDmThread(result, dmMap)
                logger.ddWithElapsedTime("[$defaultPageTitle] TwitterObjectFactory: {elapsed}ms [${result.size}objects]", start)

                // スペーサー
                f.viewModel.statusListOperator.addDummySpacer(2.0)

                // ListViewへ反映、未読件数の表示更新、スクロール位置調整
                f.viewModel.notifyListDataChanged()

                // Scrolling happens in a separate coroutine 10ms after notifyListDataChanged, so
                // the adapter sees the new list first.
                if (f.mSwipeRefreshLayout != null) {
                    f.coroutineTarget.launch {
                        // 少し待ってからスクロール位置を調整する
                        delay(10)
                        // Bottom-first mode scrolls to the last list index (size minus one);
                        // otherwise it scrolls to the top.
                        if (TPConfig.showNewMessageFromBottom.value) {
                            f.mRecyclerViewPresenter.scrollToPositionWithOffset(f.viewModel.mStatusList.size - 1, 0)
                        } else {
                            f.mRecyclerViewPresenter.scrollToPositionWithOffset(0, 0)
                        }
                    }
                }
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
            // Reached on both the empty and the filled path, so another startAsync will be refused
            // until the state is reset.
            f.viewModel.dbLoadState.setDone()
            logger.dd("[$defaultPageTitle] 終了")
        }
    }
}
