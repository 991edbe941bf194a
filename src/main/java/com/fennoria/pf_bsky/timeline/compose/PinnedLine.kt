/*
 * Draws the "pinned post" label row shown above a timeline item: a pin icon followed by a
 * localized label, both sized by pinSpaceMark. A leading spacer shifts the icon so its right edge
 * lands at baseTextSizeSp + 4.dp from the row start. This keeps the pin aligned with the content
 * below it. The label takes theme.readTextColor and the app's font family.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

@Composable
fun PinnedLine(
    pinSpaceMark: Float,
    baseTextSizeSp: Dp,
    status: FeedDefsFeedViewPost,
    theme: Theme,
    instanceName: InstanceName,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is square, for example 18.dp at pinSpaceMark 1.0 and 27.dp at 1.5.
        val markWidth = 18.dp * pinSpaceMark
        // pad so that the mark ends at baseTextSizeSp + 4.dp
        val spaceWidth = baseTextSizeSp + 4.dp - markWidth
        // With baseTextSizeSp 20.dp and an 18.dp mark, the spacer is 6.dp. With 14.dp the result
        // is 0.dp, so no spacer is added and the icon starts at the row edge.
        if (spaceWidth > 0.dp) {
            // width comes before fillMaxWidth, so the fixed width already pins the constraint and
            // the spacer stays exactly spaceWidth instead of taking the whole row.
            Spacer(
                modifier = Modifier.width(spaceWidth).fillMaxWidth()
            )
        }
        TPComposeUtil.ImageByIconWithColor(
            iconWithColor = TPIcons.pinnedTweet,
            contentDescription = "Pinned",
            modifier = Modifier.size(markWidth),
        )
        // The label follows the same factor as the icon, for example 12.sp at 1.0 and 15.sp at
        // 1.25.
        val textSize = 12.sp * pinSpaceMark
        Text(
            text = stringResource(id = R.string.pinned_post),
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = textSize,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }
}
