/*
 * Draws one user row of the Bluesky timeline's lazy list. invoke takes the user out of the row's
 * list data and emits nothing when there is none. Otherwise RenderUserItem draws the user with the
 * theme, the view model, the index and haptics, and a divider follows. Only redrawCount is read as
 * State here.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.getUser
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

internal class BsTimelineUserItemContent(
    private val listData: ListData,
    private val index: Int,
    private val theme: Theme,
    private val viewModel: BsTimelineFragmentViewModel,
    private val haptics: HapticFeedback,
    private val items: List<ListData>,
    private val redrawCount: State<Int>,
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
                traceEventStart(-920410938, changed, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BsTimelineFragmentScreen.kt:326)")
            }
            // The cast throws if the row is not BsUserListData, so the caller must use this class
            // only for user rows.
            val user = (listData as BsUserListData).getUser()
            if (user == null) {
                // The trace is closed before returning with no content, so start and end calls
                // stay paired.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], redrawCount[${redrawCount.value}]", composer, 0)
            // Every user with data is drawn; this row type has no mute or filter check.
            RenderUserItem(user, theme, viewModel, index, haptics, composer, 0)
            // The last-row flag compares index with items.size - 1, so with 3 items only index 2
            // is treated as last.
            TPComposeUtil.DividerAndSpacer(
                index == items.size - 1, theme, viewModel.dummySpacerRatioForCompose, composer, TPComposeUtil.`$stable` shl 9
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
