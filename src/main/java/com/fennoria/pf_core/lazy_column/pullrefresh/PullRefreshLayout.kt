/*
 * Wraps content in a full-width Box that handles pull-to-refresh gestures and draws the indicator
 * at top center. The refresh threshold and the enabled flag are read from TPConfig on each
 * composition. Drag and release events from the pullRefresh modifier go to the state's onPull and
 * onRelease.
 */
package com.fennoria.pf_core.lazy_column.pullrefresh

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennoria.shared_core.TPConfig

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PullRefreshLayout(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val state = rememberMyPullRefreshState(
        refreshing = refreshing,
        onRefresh = onRefresh,
        refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.dp,
        displayThreshold = 50.dp,
    )

    // The caller's modifier comes first. When enabled is false, pullRefresh does not react to
    // pulls.
    val pullNestedScrollModifier = modifier
        .pullRefresh(
            onPull = state::onPull,
            onRelease = state::onRelease,
            enabled = TPConfig.enablePullToRefresh.value
        )
        .fillMaxWidth()

    Box(
        modifier = pullNestedScrollModifier,
    ) {
        content()
        // Placed after content so the indicator draws above it.
        MyPullRefreshIndicator(
            refreshing = refreshing,
            state = state,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}
