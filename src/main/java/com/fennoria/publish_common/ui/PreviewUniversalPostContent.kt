/*
 * Renders a post-confirmation panel: a header label, the list of posts, an additional-info line
 * and, when present, an ad notice set off by a divider. State arrives as a StateFlow and is
 * collected into Compose state, so each new emission recomposes the panel. Every text size is
 * multiplied by FontSize.composeFontScale, and the line height is derived from the same scaled
 * size. Colours come from Theme.currentTheme. The preview function feeds a fixed mock state for
 * design-time rendering.
 */
package com.fennoria.publish_common.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalPostListContent
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.universal_post.UniversalPost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The flow is never updated here, so the preview shows a single static snapshot with one mock post
 * and both optional texts filled in.
 */
@Preview
@Composable
fun PreviewBlueskyPostContentPreview() {
    // This runs before the state and UI are built, so that the shared preview setup is in place
    // first.
    TPComposeUtil.prepareCommonPreviewConfig()
    val state = MutableStateFlow(
        PreviewUniversalPostContentUIState(
            posts = listOf(UniversalPost.mock()),
            additionalInfo = "additionalInfo",
            adNotice = "adNotice"
        )
    )
    PreviewUniversalPostContent(state = state)
}

@Composable
fun PreviewUniversalPostContent(
    state: StateFlow<PreviewUniversalPostContentUIState>
) {
    // collectAsState starts from the flow's current value and triggers recomposition whenever a
    // new state is emitted.
    val uiState by state.collectAsState()
    // For example, a scale of 1.2 makes the 14sp header 16.8sp and the 12sp texts 14.4sp, and
    // calcLineHeight is given those scaled sizes.
    val composeFontScale = FontSize.composeFontScale

    // The theme is read during composition, so a theme change only shows up on the next
    // recomposition.
    val theme = Theme.currentTheme
    // The post list uses weight(1f, false), so it takes only the height it needs up to the space
    // that is left, and the texts below it stay on screen when the list is long.
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        Text(
            text = stringResource(R.string.write_view_post_confirm),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = theme.systemTextColor.toColor,
            style = TextStyle(
                color = theme.systemTextColor.toColor,
                fontSize = 14.sp * composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
                lineHeight = TPComposeUtil.calcLineHeight(14.sp * composeFontScale)
            )
        )

        // 投稿一覧
        UniversalPostListContent(
            uiState.posts,
            Modifier
                .fillMaxWidth()
                .weight(1.0f, false)
        )

        // 追加情報
        Text(
            text = uiState.additionalInfo,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = theme.systemTextColor.toColor,
            style = TextStyle(
                color = theme.systemTextColor.toColor,
                fontSize = 12.sp * composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
                lineHeight = TPComposeUtil.calcLineHeight(12.sp * composeFontScale)
            )
        )

        // 広告表示
        val adNotice = uiState.adNotice
        // Only null hides the divider and the notice; an empty string still draws both.
        if (adNotice != null) {
            // The 0.8dp divider is inset by 8dp on each side, less than the 16dp padding of the
            // texts.
            Divider(
                modifier = Modifier
                    .padding(horizontal = 8.dp),
                color = theme.listDividerColor.toColor,
                thickness = 0.8.dp
            )
            Text(
                text = adNotice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = theme.systemTextColor.toColor,
                style = TextStyle(
                    color = theme.systemTextColor.toColor,
                    fontSize = 12.sp * composeFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                    lineHeight = TPComposeUtil.calcLineHeight(12.sp * composeFontScale)
                )
            )
        }
    }
}
