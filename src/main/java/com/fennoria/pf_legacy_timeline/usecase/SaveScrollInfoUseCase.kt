/*
 * Saves a timeline's scroll position. saveScrollInfo walks forward from the first visible list
 * item to the first one with a usable id. It records that id and the first child's top offset in
 * the view model. Unless the pane is a user media tab, it then has saveUnreadPosToDB store the id,
 * as a Long, as the tab's unread data id. That write runs either in an IO coroutine in the view
 * model's scope or synchronously on the caller's thread.
 */
package com.fennoria.pf_legacy_timeline.usecase

import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.TabId
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class SaveScrollInfoUseCase(
    val f: PagerFragmentImpl,
    val viewModel: LegacyTimelineFragmentViewModelImpl,
) : KoinComponent {
    private val logger: MyLogger = f.logger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    private fun saveUnreadPosToDB(asyncSave: Boolean, pos: Int) {
        // Without a tab key the pane is not kept as a tab, so nothing is written.
        if (pagerFragmentViewModel.paneInfo.tabKey == null) {
            logger.dd { "スクロール位置保存 => タブ化対象外なので保存不要" }
            return
        }
        val tabId: TabId? = pagerFragmentViewModel.tabIdOrCreate
        if (tabId != null) {
            // The id comes from viewModel.mLastRecyclerViewDataId rather than from the arguments,
            // so this relies on what the view model holds at call time.
            val did: String = viewModel.mLastRecyclerViewDataId?.did ?: ""
            var didLong: Long = if (pagerFragmentViewModel.paneType.serviceType.isMisskey) {
                // Misskeyのidは10進数整数ではないので専用の変換でLongにする
                MisskeyIdConverter(logger).misskeyIdToLongId(did)
            } else {
                // Non-numeric or empty ids become 0: "12345" gives 12345, "abc" gives 0.
                did.toLongOrNull() ?: 0L
            }
            // In the async case the Requested log can print before the Saved log, since the write
            // waits for the IO dispatcher.
            if (asyncSave) {
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    val start = System.currentTimeMillis()
                    tabDataStore.setAccountTabUnreadDataId(tabId, didLong)
                    logger.ddWithElapsedTime("スクロール位置保存 => Saved(非同期) tabId[$tabId] did[$didLong] pos[$pos] elapsed[{elapsed}ms]", start)
                }
                logger.dd { "スクロール位置保存 => Requested tabId[$tabId] did[$didLong]($did) pos[$pos]" }
            } else {
                val start = System.currentTimeMillis()
                tabDataStore.setAccountTabUnreadDataId(tabId, didLong)
                logger.ddWithElapsedTime("スクロール位置保存 => Saved(同期) tabId[$tabId] did[$didLong]($did) pos[$pos] elapsed[{elapsed}ms]", start)
            }
        } else {
            // Reached when tabIdOrCreate returns null.
            logger.ww("スクロール位置保存 => 失敗:invalid tabId, tabKey[${pagerFragmentViewModel.paneInfo.tabKey}]")
        }
    }

    fun saveScrollInfo(asyncSave: Boolean) {
        val start = System.currentTimeMillis()
        val mRecyclerView = f.mRecyclerViewPresenter.mRecyclerView
        // The cast throws if the list uses any other layout manager.
        val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
        var did = ""
        // A result of -1, meaning nothing is visible, ends the loop at once.
        var pos = layoutManager.findFirstVisibleItemPosition()
        // Example: if visible item 3 has id "-1" and item 4 has "987", then "987" is saved with
        // pos 4.
        while (true) {
            if (pos < 0 || pos >= viewModel.mStatusList.size) {
                break
            }
            did = viewModel.mStatusList[pos].id
            if (pos == 0) {
                // 固定ツイート面の場合は0固定の前提でIDを上書き
                val statusListData = viewModel.mStatusList[pos] as? StatusListData
                if (statusListData != null && statusListData.pinnedTweet) {
                    logger.dd { "固定ツイートなので did=0 を保存する" }
                    did = "0"
                }
            }
            if (did == "-1") {
                // did が -1 の項目は保存せず次の項目を見る
                logger.ww("スクロール位置保存 => 失敗:did is -1, pos[$pos]")
                pos++
                continue
            }

            var top = 0
            if (mRecyclerView.childCount > 0) {
                // The offset is always taken from the first child, even after items were skipped.
                top = mRecyclerView.getChildAt(0).top
            }
            viewModel.setLastRecyclerViewPos(did, top)
            if (f.paneInfo.param.isUserTweetMediaTab) {
                logger.dd { "メディアタブなのでスクロール位置をDB保存しない" }
            } else {
                saveUnreadPosToDB(asyncSave, pos)
            }
            return
        }
        // Reached only when no item was saved.
        val size = viewModel.mStatusList.size
        val tabId = viewModel.mLastRecyclerViewDataId
        logger.wwWithElapsedTime("スクロール位置保存 => 対象不明 did[$tabId] pos[$pos] size[$size], elapsed[{elapsed}ms]", start)
    }
}
