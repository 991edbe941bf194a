/*
 * Renders one LazyColumn row whose text comes from a string resource carried by a
 * SimpleLabelListData. The full-width row is clickable and hands that same item to the listener,
 * and the shared divider-and-spacer helper closes the row.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme

// Timeline row that shows a clickable label text
internal class SimpleLabelItemContent(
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
        // Reading redrawCountState.value here subscribes this row to that State, so each change to
        // the count recomposes the row and the new count appears in the logged label.
        LogCompositions("LazyColumn(${listData::class.simpleName}) index[${index}], redrawCount[${redrawCountState.value}]")

        // The cast requires listData to be a SimpleLabelListData; any other ListData subtype
        // throws ClassCastException here, before anything is drawn.
        val textMessage = stringResource((listData as SimpleLabelListData).resId)
        Text(
            textMessage,
            Modifier
                .fillMaxWidth()
                .clickable { listener.onClickSimpleLabel(listData as SimpleLabelListData) }
                .padding(8.dp),
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                // base size scaled by the user's font size setting
                fontSize = 13.sp * FontSize.composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )

        // The flag is true only for the final row: with five items, index 4 equals lastIndex 4,
        // and every earlier row passes false.
        TPComposeUtil.DividerAndSpacer(
            index == items.lastIndex,
            theme,
            viewModel.dummySpacerRatioForCompose,
        )
    }
}
