package com.fennoria.pf_api

import android.view.View

/**
 * A timeline page of the pager.
 */
interface LegacyTimelineFragmentInterface {
    val viewModel: LegacyTimelineFragmentViewModel

    fun currentPosition(view: View): Int

    fun onTextViewLongTapURL(url: String?, position: Int)
    fun onTextViewSingleTapURL(url: String, position: Int)

    fun reloadStatusList()
    fun restoreScrollPosition()

    fun disableRetweets(disabled: Boolean)
    fun disableMute(disabled: Boolean)
    fun isRetweetDisabled(): Boolean
    fun isMuteEnabled(): Boolean

    /**
     * The text of the search box, or null on a page without one.
     */
    val searchText: String?
    fun isSearchAndEmptyEdit(): Boolean

    fun isVisibleFloatingCommandButton(): Boolean
    fun isShowPollsProgressResult(id: Long): Boolean

    val isFastScrolling: Boolean

    fun notifyItemChangedDirect(index: Int)

    /**
     * Switches the media-only display of this page.
     */
    fun toggleMediaOnlyMode() {
        viewModel.toggleMediaOnlyMode()
    }
}
