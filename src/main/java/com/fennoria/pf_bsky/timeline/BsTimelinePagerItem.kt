/*
 * Draws the pager row of a Bluesky timeline list. UniversalPager shows the loading state from
 * listData.pagerLoading and forwards clicks and long clicks to the screen listener. The shared
 * divider and spacer follow, with the divider shown only on the last item.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalPager
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

internal class BsTimelinePagerItem(
    private val listData: ListData,
    private val index: Int,
    private val theme: Theme,
    private val listener: BsTimelineViewModel.ScreenListenerImpl,
    private val items: List<ListData>,
    private val viewModel: BsTimelineViewModel,
    private val redrawCountState: State<Int>,
) {
    @Composable
    fun invoke() {
        LogCompositions(
            msg = "LazyColumn(${listData::class.simpleName}) " +
                "index[$index], redrawCount[${redrawCountState.value}]",
        )
        // Unlike the other rows, listData is cast to BsPagerListData only inside the click
        // handlers, so a wrong subtype throws on a click rather than during composition.
        UniversalPager(
            showLoading = listData.pagerLoading,
            theme = theme,
            onClick = {
                listener.onClickPager(listData as BsPagerListData)
            },
            onLongClick = {
                listener.onLongClickPager(listData as BsPagerListData)
            },
        )

        // スペーサー
        TPComposeUtil.DividerAndSpacer(
            showDivider = (index == items.lastIndex),
            theme = theme,
            dummySpacerRatioForCompose = viewModel.getDummySpacerRatioForCompose()
        )
    }
}
