/*
 * Draws one user row of a Bluesky timeline list. The row is cast to a user entry and drawn by
 * RenderUserItem, followed by the shared divider and spacer, whose divider shows only on the last
 * item.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.user
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

internal class BsTimelineUserItem(
    private val listData: ListData,
    private val index: Int,
    private val theme: Theme,
    private val viewModel: BsTimelineViewModel,
    private val haptics: HapticFeedback,
    private val items: List<ListData>,
    private val redrawCountState: State<Int>,
) {
    @Composable
    fun invoke() {
        listData as BsUserListData
        // A null user returns before emitting anything, so the row has no content at all, unlike a
        // status row, which emits a zero-height Spacer.
        val user = listData.user ?: return
        // Reading redrawCountState.value during composition makes this row read that state, so a
        // change to the counter can recompose it.
        LogCompositions(
            msg = "LazyColumn(${listData::class.simpleName}) " +
                "index[$index], redrawCount[${redrawCountState.value}]",
        )
        RenderUserItem(
            user = user,
            theme = theme,
            viewModel = viewModel,
            index = index,
            haptics = haptics,
        )

        // スペーサー
        TPComposeUtil.DividerAndSpacer(
            showDivider = (index == items.lastIndex),
            theme = theme,
            dummySpacerRatioForCompose = viewModel.getDummySpacerRatioForCompose()
        )
    }
}
