/*
 * Renders a full-width clickable row for user search. It shows a search icon centred in a box as
 * large as the current user thumbnail, followed by a themed label. Because the box takes the
 * thumbnail size, the label starts where text would start beside an avatar of that size.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import com.fennoria.core_compose.toColor
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R as PublicResourceR

@Composable
internal fun UserSearchLink(theme: Theme, onClick: () -> Unit) {
    // Clickable comes before padding, so the 8 dp padding lies inside the tap area and the whole
    // padded row responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // アイコン
        val iconSize = TPComposeUtil.rememberActualThumbnailSizeDp()
        // The icon stays fixed at 24 dp and centred, while the surrounding box follows the
        // thumbnail size, whether that is larger or smaller.
        Box(modifier = Modifier.size(iconSize)) {
            TPComposeUtil.ImageByIconWithColor(
                TPIcons.search,
                "search",
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.Center)
            )
        }
        // 説明
        Text(
            text = stringResource(id = PublicResourceR.string.menu_search_user),
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 13.sp * FontSize.composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
}
