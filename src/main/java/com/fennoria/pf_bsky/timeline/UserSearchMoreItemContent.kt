/*
 * Renders a function-button row in a LazyColumn. A BS_SEARCH_MORE button becomes a user-search
 * link wired to the listener, followed by the shared divider and spacer, while any other button
 * type draws nothing and only writes a debug log line.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

import jp.quasatro.util.MyLog

// Timeline row for a function button; only the "search more users" button is shown
internal class UserSearchMoreItemContent(
    private val listData: ListData,
    private val index: Int,
    private val theme: Theme,
    private val listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListenerImpl,
    private val items: List<ListData>,
    private val viewModel: BsTimelineFragmentViewModel,
    private val redrawCountState: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LogCompositions("LazyColumn(${listData::class.simpleName}) index[${index}], redrawCount[${redrawCountState.value}]")

        // listData must be a FunctionButtonListData, otherwise the cast throws ClassCastException.
        // After this cast, the smart cast lets the else branch read functionButtonType directly.
        when ((listData as FunctionButtonListData).functionButtonType) {
            FunctionButtonListData.FunctionButtonType.BS_SEARCH_MORE -> {
                UserSearchLink(
                    theme,
                    { listener.onClickUserSearchMoreButton() },
                )

                // As in the other rows, only index == items.lastIndex passes true, so only the
                // last item is marked as final.
                TPComposeUtil.DividerAndSpacer(
                    index == items.lastIndex,
                    theme,
                    viewModel.dummySpacerRatioForCompose,
                )
            }

            else -> {
                MyLog.dd("invalid functionButtonType: ${listData.functionButtonType}")
            }
        }
    }
}
