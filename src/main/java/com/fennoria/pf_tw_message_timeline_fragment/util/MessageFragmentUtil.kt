/*
 * Helps the message timeline fragment load and page direct messages. startLoadTask and startPager
 * both do nothing but show a toast while the pager view model reports a running job. Otherwise
 * they launch MessageThreadLoadUseCase on the fragment's coroutine target with the caller's
 * callback. startLoadTask begins from a fresh DMPager, while startPager continues with the pager
 * row's own paging. resetLastPager rebuilds the list tail after a load: it removes the old dummy
 * spacer and pager, and when the list ends in a DM row it appends a new pager row and saves it to
 * the tab's store.
 */
package com.fennoria.pf_tw_message_timeline_fragment.util

import android.widget.Toast
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DMPager
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_tw_message_timeline_fragment.MessageThreadLoadUseCaseCallback
import com.fennoria.pf_tw_message_timeline_fragment.usecase.MessageThreadLoadUseCase
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import java.util.LinkedList

class MessageFragmentUtil(private val f: TwTimelineFragment) {
    /**
     * Changes the passed list in place; the new pager carries oldestId as its cursor for loading
     * older messages.
     */
    fun resetLastPager(mStatusList: LinkedList<ListData>, oldestId: String?) {
        // 既存の最後尾のダミーを削除
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()

        // 読み込みサイズ
        val tpConfig = TPConfig(f.logger)
        val readCount = tpConfig.tweetGetCount

        // 最後尾がDMなら過去データロード用のページャを追加
        if (mStatusList.size == 0) {
            MyLog.dd("単純ロードページャ追加")
        } else {
            when (mStatusList.last().type) {
                ListData.Type.DM_EVENT, ListData.Type.DM_EVENT_THREAD_LIST -> {
                    val newFooterSpacer = DMPager(readCount)
                    newFooterSpacer.cursor = oldestId
                    MyLog.dd("末尾に過去データロード用ページャ追加, cursor[${newFooterSpacer.cursor}]")
                    val pagingListData = DMPagingListData(newFooterSpacer)
                    mStatusList.add(pagingListData)

                    // DBのタブデータにもページャ情報保存
                    val tabIdL = f.pagerFragmentViewModel.tabIdOrCreate ?: return
                    val maxId = f.tabDataStore.getLastDMId(tabIdL)
                    MyLog.dd("last did[$maxId]")
                    val maxIdAsUniqueId = maxId - 1 // 最終DM IDから1を引いた値で保存
                    val dbTabRowForFooter =
                        f.tabDataStore.saveDMPager(tabIdL, maxIdAsUniqueId, pagingListData)
                            ?: return
                    pagingListData.recordId = dbTabRowForFooter.rid
                    MyLog.dd("saved pager[${dbTabRowForFooter.rid}][$maxIdAsUniqueId][$tabIdL]")
                }
                else -> {}
            }
        }
    }

    fun startLoadTask(callback: MessageThreadLoadUseCaseCallback) {
        val activity = f.activity ?: return

        // すでにタスク動作中なら何もしない
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // メッセージ機能無効の場合はメッセージ無効アプリからは取得できないことをユーザーに知らせる
        if (!f.twitterFragmentViewModel.isEnableDMAPIMainAccount) {
            Toast.makeText(activity, R.string.not_support_messages, Toast.LENGTH_SHORT).show()
            f.setSwipeRefreshLayoutRefreshing(false)
            return
        }

        // 読み込みサイズ
        val tpConfig = TPConfig(f.logger)
        val loadCount = tpConfig.tweetGetCount

        // ローダータスク作成＆開始
        val paging = DMPager(loadCount)
        f.coroutineTarget.launch {
            MessageThreadLoadUseCase(f, callback, paging).loadAsync()
        }
    }

    fun startPager(
        data: DMPagingListData,
        listIndex: Int,
        callback: MessageThreadLoadUseCaseCallback
    ) {
        val activity = f.activity ?: return

        // すでにタスク動作中なら何もしない
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // ローダータスク作成＆開始
        f.coroutineTarget.launch {
            MessageThreadLoadUseCase(f, callback, data.paging).loadAsync()
        }

        // プログレス表示(dummy item)を付け替え
        data.isPagerLoading = true
        f.notifyPagerItemChanged(listIndex)
    }
}
