/*
 * Rebuilds the displayed timeline from a merged list and then positions the scroll, with
 * reflectMergedDataToList as the one public entry. It clears and refills the list operator,
 * appends a dummy spacer, notifies the view model, chooses a scroll action from the merge's pager
 * type, updates the unread index and count for initial/following and gap fetches, and saves scroll
 * info last. The logger, list operator, activity and recycler presenter are taken from the
 * fragment and view model once, at construction. Index-based scrolling relies on the refilled list
 * having been notified first.
 */
package com.fennoria.pf_timeline_fragment_impl.reflector

import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.usecase.SaveScrollInfoUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_repository.merger.MergeResult

import java.util.LinkedList

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class MergedDataReflector(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineFragmentViewModelImpl,
    private val scrollPosAfterFetch: ScrollPosAfterFetch
) {
    private val logger: MyLogger = f.logger
    private val statusListOperator = viewModel.statusListOperator
    /**
     * Read once at construction, so later calls use this value even if the fragment's activity
     * changes afterwards.
     */
    private val context = f.activity

    private val recyclerViewPresenter = f.mRecyclerViewPresenter

    /**
     * Replaces the whole list: clearing first keeps earlier items from being duplicated, and the
     * spacer is added last so it follows every data item.
     */
    private fun reflectMergedData(
        mergedTimeline: LinkedList<ListData>,
        statusListOperator: StatusListOperationDelegate
    ) {
        // アダプタクリア
        statusListOperator.clear()

        // データを反映
        for (listData in mergedTimeline) {
            statusListOperator.add(listData)
        }

        // ダミースペーサを追加
        val dummySpacerRatio = f.mainActivityViewModel.dummySpacerRatio
        statusListOperator.addDummySpacer(dummySpacerRatio)
    }

    /**
     * Gap with Bottom scrolls to the row before lastInsertedItemIndex with a 38 dp offset, so
     * index 20 scrolls to position 19; Gap otherwise, InitialOrFollowing with Bottom, and Previous
     * restore the saved position si; InitialOrFollowing otherwise puts insertStartIndex at offset
     * 0; any other pager type leaves scrolling unchanged.
     */
    private fun setOrRestoreScrollPos(
        pagerType: UsedPagerType,
        insertStartIndex: Int,
        lastInsertedItemIndex: Int,
        si: RecyclerViewScrollInfoHelper.ScrollInfo,
        start: Long
    ) {
        logger.dd("pagerType[$pagerType], insertStartIndex[$insertStartIndex], lastInsertedItemIndex[$lastInsertedItemIndex], scrollPosAfterFetch[$scrollPosAfterFetch], si[$si]")
        when (pagerType) {
            UsedPagerType.Gap -> {
                if (scrollPosAfterFetch == ScrollPosAfterFetch.Bottom) {
                    // Gap前の最終リストに戻す

                    val pos = lastInsertedItemIndex - 1
                    val offset = TkUtil.dipToPixel(context, 38)
                    recyclerViewPresenter.scrollToPositionWithOffset(pos, offset)

                    logger.ddWithElapsedTime("[{elapsed}ms]: gap, moved to last pos in new tweets[$pos][$offset]", start)
                } else {
                    recyclerViewPresenter.restoreScrollPos(context, si)
                    logger.ddWithElapsedTime("[{elapsed}ms]: gap, restored scroll pos", start)
                }
            }
            UsedPagerType.InitialOrFollowing -> if (scrollPosAfterFetch == ScrollPosAfterFetch.Bottom) {
                // 最終的なスクロール位置を維持する
                recyclerViewPresenter.restoreScrollPos(context, si)
                logger.ddWithElapsedTime("[{elapsed}ms]: 初期ロードまたは上側データ取得, restored scroll pos", start)
            } else {
                // 挿入開始位置へスクロール
                recyclerViewPresenter.scrollToPositionWithOffset(insertStartIndex, 0)
                logger.ddWithElapsedTime("[{elapsed}ms]: 新着データ取得, moved[$insertStartIndex]", start)
            }
            UsedPagerType.Previous -> {
                recyclerViewPresenter.restoreScrollPos(context, si)
                logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)
            }
            else -> {}
        }
    }

    /**
     * Only InitialOrFollowing and Gap fetches touch unread state; the same lastInsertedItemIndex
     * becomes both the unread index and this pane's unread count, so a value of 5 sets both to 5.
     */
    private fun updateLastUnreadItemIndex(pagerType: UsedPagerType, lastInsertedItemIndex: Int, start: Long) {
        logger.dd("pagerType[$pagerType], [$lastInsertedItemIndex]")

        // 未読位置の更新
        val needToUpdateLastUnreadItemIndex =
            pagerType == UsedPagerType.InitialOrFollowing || pagerType == UsedPagerType.Gap
        if (needToUpdateLastUnreadItemIndex) {
            // 未読リストを追加した場合のみ、未読位置更新

            viewModel.setMLastUnreadItemIndex(lastInsertedItemIndex)
            logger.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[$lastInsertedItemIndex]", start)

            // update unread count
            f.mainActivityViewModel.setUnreadCount(f.paneInfo, lastInsertedItemIndex)
        }
    }

    /**
     * Synchronized so that two calls on this instance cannot interleave their clear, refill and
     * scroll steps. Items come from statusList, while mergeResult supplies only the pager type and
     * indices.
     */
    @Synchronized
    fun <T> reflectMergedDataToList(
        mergeResult: MergeResult<T>,
        statusList: LinkedList<ListData>,
        si: RecyclerViewScrollInfoHelper.ScrollInfo
    ) {
        // mergedTimeline → statusListOperator

        val start = System.currentTimeMillis()

        // 取得したツイート群を追加
        reflectMergedData(statusList, statusListOperator)

        // notify
        viewModel.notifyListDataChanged()

        logger.ddWithElapsedTime("[{elapsed}ms]: notify", start)

        // スクロール位置復元
        setOrRestoreScrollPos(
            mergeResult.usedPagerType,
            mergeResult.insertStartIndex,
            mergeResult.lastInsertedItemIndex,
            si,
            start
        )

        logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)

        // 未読位置の更新
        logger.dd("lastInsertedItemIndex[" + mergeResult.lastInsertedItemIndex + "]")
        updateLastUnreadItemIndex(
            mergeResult.usedPagerType,
            mergeResult.lastInsertedItemIndex,
            start
        )

        // スクロール位置の保存
        val saveUsecase = SaveScrollInfoUseCase(f, viewModel)
        // Runs after scrolling and the unread update, so it sees the position just set; a new use
        // case is built on each call.
        saveUsecase.saveScrollInfo(true)
    }
}
