/*
 * Draws one post row of a Bluesky timeline list. The row's ListData is treated as a status entry,
 * and the view model is asked to load the post when it is not loaded yet. A missing post collapses
 * to a zero-height Spacer. Otherwise the view model decides whether to show the post from three
 * checks: mute status, the replies filter (which needs the parent post) and the read-repost check.
 * A visible post is drawn by RenderPostItem, followed by the shared divider and spacer.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.status
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import jp.quasatro.util.MyLog

internal class BsTimelineStatusItem(
    private val listData: ListData,
    private val viewModel: BsTimelineViewModel,
    private val index: Int,
    private val haptics: HapticFeedback,
    private val items: List<ListData>,
    private val theme: Theme,
    private val redrawCountState: State<Int>,
    private val uiStateState: androidx.compose.runtime.State<BsTimelineViewModel.UiState>,
) {
    @Composable
    fun invoke() {
        // Throws ClassCastException for any other ListData subtype; after this line, listData is
        // smart-cast to BsStatusListData.
        listData as BsStatusListData
        // 未ロードならロードを要求する
        if (!listData.isStatusLoaded()) {
            // This only requests the load, so the status read just below can still be null in this
            // composition.
            viewModel.loadStatusWithAfterRecords(index)
        }
        val status = listData.status
        if (status == null) {
            MyLog.ee("BsTimelineScreen: status is null at[$index]")
            Spacer(modifier = Modifier.height(0.dp))
            return
        }
        LogCompositions(
            msg = "LazyColumn(${listData::class.simpleName}) " +
                "index[$index], key[${listData.key}], " +
                "redrawCount[${redrawCountState.value}]",
        )

        val parent = viewModel.getParentOrRequest(status)
        val muteResult = viewModel.getMuteStatus(status, index)
        val checkReadRepostTypeResult = viewModel.checkReadRepostType(status)
        // リプライフィルター対応
        val hideByRepliesFilter = viewModel.isHideByRepliesFilter(status, parent, index)
        // Any one of the three checks hides the row; the zero-height Spacer keeps an item in place
        // but draws no post and no divider.
        if (muteResult.isHide() || hideByRepliesFilter || checkReadRepostTypeResult == BsTimelineViewModel.CheckReadRepostResult.Hide) {
            Spacer(modifier = Modifier.height(0.dp))
        } else {
            // Set only for the two quote-post mute results and passed to RenderPostItem as its
            // last argument; every other mute result leaves it false.
            val quote = muteResult == MuteCheckResult.QuotePostUserMuted ||
                muteResult == MuteCheckResult.QuotePostWordMuted
            val uiState by uiStateState
            // The DividerAndSpacer call after the post shows its divider only on the last item,
            // for example index 9 when items holds 10 entries.
            RenderPostItem(
                status,
                parent,
                uiState,
                viewModel,
                index,
                haptics,
                listDataIndentLevel = listData.indentLevel,
                checkReadRepostTypeResult,
                quote
            )

            // スペーサー
            TPComposeUtil.DividerAndSpacer(
                showDivider = (index == items.lastIndex),
                theme = theme,
                dummySpacerRatioForCompose = viewModel.getDummySpacerRatioForCompose()
            )
        }
    }
}
