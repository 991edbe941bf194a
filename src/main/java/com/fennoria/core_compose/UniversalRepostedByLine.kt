/*
 * Draws one repost line: a repost icon, then the prefix, the reposter's name and an optional
 * repost count, all sized by scale. A spacer shifts the icon so that it ends at the author indent.
 * The text color comes from the reposter's color label together with the theme's read text color.
 * Whether the count is shown depends on config flags, which differ for the user's own account and
 * for other accounts.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.style.TextAlign
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.universal_post.UniversalUser

@Composable
fun UniversalRepostedByLine(
    scale: Float,
    theme: Theme,
    authorIndentPadding: Dp,
    repostCount: Int,
    repostedBy: UniversalUser,
    isMyAccount: Boolean,
    repostedByPrefix: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconSize = 18.dp * scale
        val leftPadding = 4.dp + authorIndentPadding
        // The spacer width is chosen so the icon's right edge lands at leftPadding. For example,
        // an indent of 20dp at scale 1 gives leftPadding 24dp and a spacer of 24 - 18 = 6dp. An
        // indent of 0dp gives 4 - 18 = -14dp, so no spacer is drawn and the icon starts at the
        // row's edge.
        val rtTextPaddingStart = leftPadding - iconSize
        if (rtTextPaddingStart > 0.dp) {
            Spacer(modifier = Modifier.width(rtTextPaddingStart).fillMaxWidth())
        }
        TPComposeUtil.ImageByIconWithColor(
            TPIcons.bsReposted,
            "Repost",
            Modifier.size(iconSize)
        )
        // A null user color becomes LABEL_COLOR_NONE before it is combined with the theme's read
        // text color through or.
        val userColor = repostedBy.userColor ?: ColorLabel.LABEL_COLOR_NONE
        val userNameColor = userColor.or(theme.readTextColor)
        // The user's own account and other accounts each use their own hide setting.
        val hideNumbers = if (isMyAccount) {
            TPConfig.hideMyNumbers.value
        } else {
            TPConfig.hideOtherNumbers.value
        }
        // The count shows only when it is not hidden and is at least 1. For example, 3 gives " (3
        // RP)", while 0 adds nothing.
        val repostCountExpression = if (!hideNumbers && repostCount >= 1) {
            " (${repostCount.toString()} RP)"
        } else {
            ""
        }
        val text = repostedByPrefix +
                repostedBy.name +
                repostCountExpression
        Text(
            text = text,
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = Color(userNameColor.value),
                fontSize = 12.sp * scale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
}
