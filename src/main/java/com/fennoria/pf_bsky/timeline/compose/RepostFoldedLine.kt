/*
 * Draws the single line that stands in for an already-read repost: a spacer as wide as the avatar
 * column plus 4dp, a label in the theme's read-text colour, and a small button that toggles
 * folding. RepostFoldedLine owns no state; it reads and flips the caller's MutableState<Boolean>,
 * and because the write triggers recomposition, the button label updates on its own. The caller
 * decides what folding hides. The private RepostFoldButton picks its label from the folded flag
 * and scales its text with fontScale.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.MutableState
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
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R as PublicResourceR

@Composable
private fun RepostFoldButton(
    folded: Boolean,
    theme: Theme,
    fontScale: Float,
    onClick: () -> Unit,
) {
    // The theme's light or dark flag selects the button colours, so the button matches the current
    // theme.
    val isLightTheme = theme.isLightTheme
    val buttonColors = TPComposeUtil.buttonColors(LocalContext.current, isLightTheme)

    // The click is logged with println before being delegated. The text is 8sp times fontScale,
    // for example 10sp at a scale of 1.25, and the minimum size of 64dp by 18dp with 4dp padding
    // keeps the button compact.
    Button(
        onClick = {
            println("onClickRepostFoldButton")
            onClick.invoke()
        },
        modifier = Modifier
            .padding(0.dp)
            .sizeIn(minWidth = 64.dp, minHeight = 18.dp),
        colors = buttonColors,
        contentPadding = PaddingValues(4.dp),
        content = {
            Text(
                text = stringResource(if (folded) PublicResourceR.string.hide_reposts_show else PublicResourceR.string.hide_reposts_fold),
                modifier = Modifier.padding(0.dp),
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = 8.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                )
            )
        }
    )
}

@Composable
fun RepostFoldedLine(
    folded: MutableState<Boolean>,
    fontScale: Float,
    theme: Theme,
    iconSize: Dp,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A width of 4dp plus iconSize (52dp for a 48dp icon) lines the label up with text placed
        // after an avatar.
        Spacer(modifier = Modifier.width(4.dp + iconSize).fillMaxWidth())

        // The label uses 12sp times fontScale and readTextColor, matching how already-read text is
        // coloured.
        Text(
            text = stringResource(PublicResourceR.string.already_read_repost),
            modifier = Modifier.padding(end = 8.dp),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            )
        )

        // Passing folded.value rather than the state object keeps the button stateless; the lambda
        // inverts the shared state, which recomposes this row with the opposite label.
        RepostFoldButton(
            folded = folded.value,
            theme = theme,
            fontScale = fontScale,
            onClick = { folded.value = !folded.value },
        )
    }
}
