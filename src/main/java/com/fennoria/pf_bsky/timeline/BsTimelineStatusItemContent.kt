/*
 * Draws one post row of the Bluesky timeline's lazy list. invoke first asks the view model to load
 * the status if it is not loaded yet. It then takes the status and logs and emits an empty Spacer
 * when it is null. Otherwise it gets the parent post from the view model, which may also request
 * it. Three checks follow: mute, replies filter and read/repost. If any one of them hides the
 * post, the row is a Spacer. If not, RenderPostItem draws it with its indent level and a divider
 * follows.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.status
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import jp.quasatro.util.MyLog

/**
 * uiState and redrawCount are State, so reading them in invoke makes this row recompose when they
 * change.
 */
internal class BsTimelineStatusItemContent(
    private val listData: ListData,
    private val viewModel: BsTimelineFragmentViewModel,
    private val index: Int,
    private val haptics: HapticFeedback,
    private val items: List<ListData>,
    private val theme: Theme,
    private val redrawCount: State<Int>,
    private val uiState: State<BsTimelineFragmentViewModel.UiState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip when nothing has changed since the last composition
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1553091747, changed, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BsTimelineFragmentScreen.kt:287)")
            }
            // This load request is made during composition. It repeats on every composition of
            // this row for as long as isStatusLoaded stays false.
            if (!(listData as BsStatusListData).isStatusLoaded) {
                viewModel.loadStatusWithAfterRecords(index)
            }
            // listData is a val already cast above, so it is smart-cast to BsStatusListData here
            // with no second cast.
            val status = listData.status
            // The null branch returns inside this group, so it ends both the trace and the group
            // itself before returning, keeping composer groups balanced.
            composer.startReplaceableGroup(-2104207129)
            if (status == null) {
                MyLog.ee("BsTimelineFragmentScreen: status is null at[$index]")
                // A missing status still emits a zero-padding Spacer, so the item is never empty.
                Spacer(Modifier.padding(0.dp), composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                composer.endReplaceableGroup()
                return
            }
            composer.endReplaceableGroup()
            LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], key[${listData.key}], redrawCount[${redrawCount.value}]", composer, 0)
            // The parent result goes both to the replies filter and to RenderPostItem.
            val statusForParent = viewModel.getParentOrRequest(status)
            val muteStatus = viewModel.isMuteStatus(status, index)
            val checkResult = viewModel.checkReadRepostType(status)
            val hideByFilter = viewModel.isHideByRepliesFilter(status, statusForParent, index)
            // A post is hidden if it is muted, if the replies filter hides it, or if the
            // read/repost check returns Hide. Any other check result is passed on to
            // RenderPostItem.
            if (muteStatus || hideByFilter || checkResult == BsTimelineFragmentViewModel.CheckReadRepostResult.Hide) {
                composer.startReplaceableGroup(-804585656)
                // Hidden posts get a Spacer and no divider.
                Spacer(Modifier.padding(0.dp), composer, 6)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(-804395471)
                // indentLevel from the list data sets this post's nesting depth in the thread
                // view.
                RenderPostItem(status, statusForParent, uiState.value, viewModel, index, haptics, listData.indentLevel, checkResult, composer, 0)
                // The divider is told whether this is the last row: true only when index is
                // items.size - 1.
                TPComposeUtil.DividerAndSpacer(
                    index == items.size - 1, theme, viewModel.dummySpacerRatioForCompose, composer, TPComposeUtil.`$stable` shl 9
                )
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
