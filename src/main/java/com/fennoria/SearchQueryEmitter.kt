/*
 * Applies a changed search keyword to the pager fragment that shows the pane whose index was
 * emitted.
 */
package com.fennoria

import com.fennoria.pf_api.SearchTimelineFragmentInterface
import kotlinx.coroutines.flow.FlowCollector

internal class SearchQueryEmitter(private val pane: FennoRia) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The event carries only the pane index; the keyword itself is read from that pane's
        // stored param.
        val searchName = pane.viewModel.paneInfo(value).param.searchName
        pane.logger.dd { "検索キーワードが変更されたので Fragment の検索クエリーに反映する[$value] => [$searchName]" }
        // If the adapter is null or the fragment is not a search timeline, the update is silently
        // dropped.
        val fragment = pane.mFragmentPagerAdapter?.getFragment(value)
        if (fragment is SearchTimelineFragmentInterface) {
            pane.logger.dd { " 反映する" }
            fragment.changeSearchKeyword(searchName)
        }
    }
}
