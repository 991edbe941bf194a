/*
 * Renders a display-only sample of the app title toolbar for a theme preview panel: a caption line
 * followed by a 36dp bar in the theme's action bar color that hosts AppTitleToolbar. The incoming
 * state flow is collected once, and its current value supplies both the theme colors and the
 * toolbar state, so each new emission recomposes the whole sample. Every toolbar callback is
 * empty. Two IDE previews feed fixed states that differ only in previewAccountOption, 1 or 2.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core.AppTitleToolbarUIState
import com.fennoria.domain.FontSize
import com.fennoria.public_resource.R as PublicResourceR
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Composable
fun AppTitleToolbarWithPreview(state: StateFlow<AppTitleToolbarUIState>) {
    // Reading value from this collected state below ties recomposition to new emissions of the
    // flow.
    val uiState = state.collectAsState()
    val theme = uiState.value.theme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .clickableNoRipple(onClick = {}),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Text size is 13sp multiplied by FontSize.composeFontScale, and line height is derived
        // from that same scaled size so the two stay in step; a scale of 1.5 gives 19.5sp.
        val textStyle = TextStyle(
            color = theme.bodyTextColor.toColor,
            fontSize = 13.sp * FontSize.composeFontScale,
            fontFamily = TPComposeFontProvider.myFontFamily,
            lineHeight = TPComposeUtil.calcLineHeight(13.sp * FontSize.composeFontScale)
        )
        Text(
            text = stringResource(id = PublicResourceR.string.theme_preview),
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            color = theme.bodyTextColor.toColor,
            style = textStyle
        )
        // Padding comes after background and border in the chain, so it insets only the toolbar
        // content, while the color and the 1dp black frame fill the full 36dp box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(theme.actionBarColor.toColor)
                .border(1.dp, Color.Black)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The callbacks are empty, so taps on the menu, account or tab controls change nothing
            // here.
            AppTitleToolbar(
                uiState = uiState.value,
                onClickHamburgerMenu = {},
                onChangeActiveAccount = {},
                onChangeTabOrder = {}
            )
        }
    }
}

@Preview("preview_account=1")
@Composable
private fun Preview_account1() {
    // Shared preview settings are prepared before any content is composed.
    TPComposeUtil.prepareCommonPreviewConfig()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A MutableStateFlow built with one fixed value gives a single static snapshot, and every
        // field not passed keeps its default.
        AppTitleToolbarWithPreview(
            state = MutableStateFlow(
                AppTitleToolbarUIState(
                    useExternalBrowser = true,
                    previewAccountOption = 1,
                )
            ),
        )
    }
}

@Preview("preview_account=2")
@Composable
private fun TitleBarPreviewPreview_account2() {
    TPComposeUtil.prepareCommonPreviewConfig()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Same setup as the first preview with previewAccountOption set to 2, so the two previews
        // can be compared side by side.
        AppTitleToolbarWithPreview(
            state = MutableStateFlow(
                AppTitleToolbarUIState(
                    useExternalBrowser = true,
                    previewAccountOption = 2,
                )
            ),
        )
    }
}
