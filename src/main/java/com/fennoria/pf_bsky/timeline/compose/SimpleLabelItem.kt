/*
 * Draws a simple label row of the Bluesky timeline list (BsTimelineFragmentScreen's
 * SimpleLabelListData rows, such as the search guide): its string resource, or its label when it has
 * none, tappable across the row; a tap goes to the screen listener.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.toColor
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel

@Composable
fun SimpleLabelItem(
    data: SimpleLabelListData,
    theme: Theme,
    listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener,
) {
    Text(
        if (data.resId != 0) stringResource(data.resId) else data.label,
        Modifier
            .fillMaxWidth()
            .clickable { listener.onClickSimpleLabel(data) }
            .padding(8.dp),
        style = TextStyle(
            color = theme.bodyTextColor.toColor,
            fontSize = 13.sp * FontSize.composeFontScale,
            fontFamily = TPComposeFontProvider.myFontFamily,
        ),
    )
}
