/*
 * Tracks ViewPager tab switches. It logs the start of a drag and the completion of a selection,
 * and records each as a performance event. It keeps the view model's dragging flag and current tab
 * in sync. It also tells the FennoRia screen the new and previous tab positions.
 */
package com.fennoria

import androidx.viewpager.widget.ViewPager

import com.fennoria.shared_core.util.PerfLogManager

internal class ViewPagerOnPageChangeListener(val tp: FennoRia) : ViewPager.OnPageChangeListener {
    private val viewModel = tp.viewModel
    private val logger = tp.logger

    /**
     * -1 means nothing has been selected yet, so the first selection always counts as a change and
     * reports -1 as the previous page.
     */
    private var mLastCurrentPage = -1

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageScrollStateChanged(state: Int) {
        val currentItem = tp.binding.drawerLayoutArea.pager.currentItem
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            // A title is looked up only when the index is below the tab count; otherwise an empty
            // string is logged.
            val defaultPageTitleWithSubAccount = if (viewModel.getTabCount() > currentItem)
                viewModel.paneInfo(currentItem).getDefaultPageTitleWithSubAccount(tp) else ""
            logger.dd { "ViewPager.onPageScrollStateChanged(SCROLL_STATE_SETTLING)[${currentItem}][${defaultPageTitleWithSubAccount}]" }
        }
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // The flag records the drag-start event once per drag. Any state other than DRAGGING
            // (settling or idle) clears it through the else branch.
            if (!viewModel.isViewPagerDragging()) { // 前回イベントと違う種類のイベントの場合のみ
                val defaultPageTitleWithSubAccount = if (viewModel.getTabCount() > currentItem)
                    viewModel.paneInfo(currentItem).getDefaultPageTitleWithSubAccount(tp) else ""
                logger.dd { "ViewPager.onPageScrollStateChanged(SCROLL_STATE_DRAGGING)[${currentItem}][${defaultPageTitleWithSubAccount}]" }
                PerfLogManager.sInstance.addEvent("タブ切替開始[${defaultPageTitleWithSubAccount}]")
                viewModel.setViewPagerDragging(true) // ViewPager Dragging中
            }
        }else{
            viewModel.setViewPagerDragging(false) // ViewPager Dragging終わり
        }
    }

    override fun onPageSelected(position: Int) {
        val defaultPageTitleWithSubAccount: String =
            if (viewModel.getTabCount() > position)
                viewModel.paneInfo(position).getDefaultPageTitleWithSubAccount(tp) else ""

        // A repeated selection of the same page is only logged.
        if (position != mLastCurrentPage) {
            logger.dd { "▼ViewPager.onPageSelected[${position}][${defaultPageTitleWithSubAccount}]" }
            PerfLogManager.sInstance.addEvent("タブ切替完了[${defaultPageTitleWithSubAccount}]")

            if (viewModel.getCurrentTab() != position) {
                viewModel.setCurrentTab(position) // タブ選択状態を反映
            }

            // Called before mLastCurrentPage is updated, so moving from tab 2 to tab 3 calls
            // onTabPageChanged(3, 2).
            tp.onTabPageChanged(position, mLastCurrentPage)

            mLastCurrentPage = position
        } else {
            logger.dd { "ViewPager.onPageSelected[${position}][${defaultPageTitleWithSubAccount}] 前回と同じタブなので無視" }
        }
    }
}
