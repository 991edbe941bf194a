/*
 * Applies a merged fetch result to the timeline. It replaces the whole status list with the merged
 * items plus a trailing dummy spacer, notifies the list, moves or restores the scroll position,
 * updates the unread index and count, and saves the scroll info. reflectMergedDataToList is the
 * only public entry point and runs these steps in that order; it is synchronized on the reflector,
 * so two results cannot interleave on one instance. Which scroll action runs depends on the
 * result's pager type and on the ScrollPosType given at construction.
 */
package com.fennoria.pf_legacy_timeline.reflector

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.ScrollPosTypeForGapFetch
import com.fennoria.domain.ScrollPosTypeForNewFetch
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.StatusListOperationDelegate
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import com.fennoria.pf_legacy_timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.shared_core.util.UsedPagerType
import jp.quasatro.util.TkUtil
import java.util.LinkedList

/**
 * 追加されたマージ後のデータをリストデータに反映する
 */
class MergedDataReflector(
    private val f: PagerFragmentImpl,
    private val viewModel: LegacyTimelineFragmentViewModelImpl,
    private val scrollPosType: ScrollPosType
) {
    private val logger = f.logger
    private val statusListOperator = viewModel.statusListOperator

    private fun reflectMergedData(
        linkedList: LinkedList<ListData>,
        statusListOperator: StatusListOperationDelegate
    ) {
        // Clearing first means the list holds exactly the merged items; the spacer is appended
        // after them, so it always ends up last.
        statusListOperator.clear()
        linkedList.forEach { statusListOperator.add(it) }
        // 末尾にダミースペーサーを追加する
        statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
    }

    /**
     * Read once at construction, so if the fragment had no activity then, this stays null for the
     * reflector's whole life and the scroll helpers receive null.
     */
    private val context: Context? = f.activity
    private val recyclerViewPresenter = f.mRecyclerViewPresenter

    private fun setOrRestoreScrollPos(
        pagerType: UsedPagerType,
        insertStartIndex: Int,
        lastInsertedItemIndex: Int,
        si: RecyclerViewScrollInfoHelper.ScrollInfo,
        now: Long
    ) {
        logger.dd {
            "pagerType[${pagerType}]" +
                    ", insertStartIndex[$insertStartIndex]" +
                    ", lastInsertedItemIndex[$lastInsertedItemIndex]" +
                    ", scrollPosType[$scrollPosType]" +
                    ", si[$si]"
        }

        //-------------------------------------------------------------
        // 表示内容更新時のスクロール位置を確定
        //-------------------------------------------------------------

        when (pagerType) {
            // For new or initial fetches, only Top jumps to the insert start; Bottom and Keep both
            // restore the saved position si.
            UsedPagerType.InitialOrFollowing -> {
                // 新着or初回データ取得
                when (scrollPosType.toForNew) {
                    ScrollPosTypeForNewFetch.Top -> {
                        // Offset 0 aligns the first inserted item exactly with the target
                        // position, with no extra shift.
                        recyclerViewPresenter.scrollToPositionWithOffset(insertStartIndex, 0)
                        logger.ddWithElapsedTime("[{elapsed}ms]: 新着データ取得, moved[$insertStartIndex]", now)
                    }
                    ScrollPosTypeForNewFetch.Bottom -> {
                        // 保存してあったスクロール位置に復元
                        recyclerViewPresenter.restoreScrollPos(context, si)
                        logger.ddWithElapsedTime("[{elapsed}ms]: 初期ロードまたは上側データ取得, restored scroll pos", now)
                    }
                    ScrollPosTypeForNewFetch.Keep -> {
                        // 保存してあったスクロール位置に復元
                        recyclerViewPresenter.restoreScrollPos(context, si)
                        logger.ddWithElapsedTime("[{elapsed}ms]: 初期ロードまたは上側データ取得, restored original scroll pos", now)
                    }
                }
            }
            // For gap fetches, Top restores the saved position, while ConfirmEachTime and Bottom
            // both jump to the item just before lastInsertedItemIndex.
            UsedPagerType.Gap -> {
                // gapのデータ取得
                when (scrollPosType.toForGap) {
                    ScrollPosTypeForGapFetch.Top -> {
                        // 保存してあったスクロール位置に復元
                        recyclerViewPresenter.restoreScrollPos(context, si)
                        logger.ddWithElapsedTime("[{elapsed}ms]: gap, restored scroll pos", now)
                    }
                    ScrollPosTypeForGapFetch.ConfirmEachTime, ScrollPosTypeForGapFetch.Bottom -> {
                        // 新規取得したツイートの末尾に移動
                        val idx = lastInsertedItemIndex - 1
                        (38).let {
                            TkUtil.dipToPixel(context, it).let { dif ->
                                recyclerViewPresenter.scrollToPositionWithOffset(idx, dif)
                                logger.ddWithElapsedTime("[{elapsed}ms]: gap, moved to last pos in new tweets[$idx][$dif]", now)
                            }
                        }
                    }
                }
            }
            // Fetches of older items always restore the saved position, whatever scrollPosType
            // says.
            UsedPagerType.Previous -> {
                // 過去ツイートのデータ取得
                // 保存してあったスクロール位置に復元
                recyclerViewPresenter.restoreScrollPos(context, si)
                logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", now)
            }
        }
    }

    private fun updateLastUnreadItemIndex(
        pagerType: UsedPagerType,
        lastInsertedItemIndex: Int,
        insertedCount: Int,
        now: Long
    ) {
        logger.dd {
            "pagerType[${pagerType}]" +
                    ", lastInsertedItemIndex[$lastInsertedItemIndex]" +
                    ", insertedCount[$insertedCount]"
        }

        //-------------------------------------------
        // 未読位置の位置を更新
        //-------------------------------------------

        var newLastUnreadItemIndex = lastInsertedItemIndex
        // For new or initial fetches, the unread index grows by the insert count; for example, an
        // old index of 5 with 10 items inserted becomes 15.
        if (pagerType == UsedPagerType.InitialOrFollowing) {
            newLastUnreadItemIndex = viewModel.mLastUnreadItemIndex + insertedCount
        }
        // Gap fetches set the index to the last inserted index, and Previous fetches change
        // neither the index nor the count; the same value is passed as the pane's unread count.
        if (pagerType == UsedPagerType.InitialOrFollowing || pagerType == UsedPagerType.Gap) {
            viewModel.mLastUnreadItemIndex = newLastUnreadItemIndex
            logger.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[$newLastUnreadItemIndex]", now)

            // 表示更新
            f.mainActivityViewModel.setUnreadCount(f.paneInfo, newLastUnreadItemIndex)
        }
    }

    /**
     * 取得結果を表示に反映する
     */
    @Synchronized
    fun <T> reflectMergedDataToList(
        result: MergeResult<T>,
        statusList: LinkedList<ListData>,
        si: RecyclerViewScrollInfoHelper.ScrollInfo
    ) {
        // This one timestamp is shared by every elapsed-time log in this pass, so each logged time
        // is measured from the start of the call.
        val now = System.currentTimeMillis()

        //-------------------------------------------
        // 新規取得分をリストに反映
        //-------------------------------------------

        reflectMergedData(statusList, statusListOperator)

        // 表示を更新
        viewModel.notifyListDataChanged()
        logger.ddWithElapsedTime("[{elapsed}ms]: notify", now)

        //-------------------------------------------
        // 表示更新完了時のスクロール位置を復元
        //-------------------------------------------
        setOrRestoreScrollPos(
            result.usedPagerType,
            result.insertStartIndex,
            result.lastInsertedItemIndex,
            si,
            now,
        )
        logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", now)

        //-------------------------------------------
        // 未読位置を更新
        //-------------------------------------------
        logger.dd { "lastInsertedItemIndex[${result.lastInsertedItemIndex}]" }
        // Runs only after the list and scroll position are settled; the save that follows then
        // caches the scroll state reached by the steps above.
        updateLastUnreadItemIndex(
            result.usedPagerType,
            result.lastInsertedItemIndex,
            result.insertedCount,
            now,
        )

        //-------------------------------------------
        // 保存するスクロール位置のキャッシュを更新
        //-------------------------------------------
        SaveScrollInfoUseCase(f, viewModel).saveScrollInfo(true)
    }
}
