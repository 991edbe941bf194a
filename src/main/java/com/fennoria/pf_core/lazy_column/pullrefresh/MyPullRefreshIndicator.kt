package com.fennoria.pf_core.lazy_column.pullrefresh

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

object MyPullRefreshDefaults {
    /**
     * How far the list must be pulled for a release to start the refresh.
     */
    val RefreshThreshold = 80.dp

    /**
     * While refreshing, how far the indicator may be pulled down.
     */
    val DisplayThreshold = 80.dp

    /**
     * Where the indicator rests while refreshing.
     */
    val RefreshingOffset = 56.dp
}

/**
 * The circle that comes down with the pull: it fills with the pull's progress and spins while
 * refreshing. Nothing is drawn while the list is neither pulled nor refreshing.
 */
@Composable
fun MyPullRefreshIndicator(
    refreshing: Boolean,
    state: MyPullRefreshState,
    modifier: Modifier = Modifier,
) {
    if (!refreshing && state.position <= 0f) {
        return
    }

    Surface(
        modifier = modifier
            .offset { IntOffset(0, state.indicatorOffsetInt) }
            .size(40.dp),
        shape = CircleShape,
        elevation = 6.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (refreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colors.primary,
                    strokeWidth = 2.5.dp,
                )
            } else {
                CircularProgressIndicator(
                    progress = state.progress.coerceIn(0f, 1f),
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colors.primary,
                    strokeWidth = 2.5.dp,
                )
            }
        }
    }
}
