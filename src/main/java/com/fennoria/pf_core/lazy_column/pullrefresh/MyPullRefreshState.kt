/*
 * Tracks how far a pull-to-refresh indicator has been dragged and decides whether a release starts
 * a refresh. rememberMyPullRefreshState converts the Dp thresholds to pixels and keeps one state
 * per coroutine scope. After each composition it pushes the latest refreshing flag, thresholds and
 * offset into that state. Drag deltas arrive through onPull, which moves position and progress.
 * onRelease either calls the refresh callback or animates the indicator back to zero. Animations
 * run in the given scope under one MutatorMutex, and clearing refreshing also animates the
 * position back to zero.
 */
package com.fennoria.pf_core.lazy_column.pullrefresh

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

private const val DragMultiplier = 1f

@Composable
fun rememberMyPullRefreshState(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    refreshThreshold: Dp = MyPullRefreshDefaults.RefreshThreshold,
    displayThreshold: Dp = MyPullRefreshDefaults.DisplayThreshold,
    refreshingOffset: Dp = MyPullRefreshDefaults.RefreshingOffset,
): MyPullRefreshState {
    // A threshold of zero or less throws IllegalArgumentException; progress divides the position
    // by a threshold.
    require(refreshThreshold > 0.dp) { "The refresh trigger must be greater than zero!" }
    require(displayThreshold > 0.dp) { "The display threshold must be greater than zero!" }

    val scope = rememberCoroutineScope()
    // The remembered state reads this holder, so it always calls the newest onRefresh without
    // being rebuilt.
    val onRefreshState = rememberUpdatedState(onRefresh)

    val thresholdPx: Float
    val displayThresholdPx: Float
    val refreshingOffsetPx: Float
    with(LocalDensity.current) {
        thresholdPx = refreshThreshold.toPx()
        displayThresholdPx = displayThreshold.toPx()
        refreshingOffsetPx = refreshingOffset.toPx()
    }

    // Keyed only on scope, so these pixel values are used just once at creation; later changes
    // arrive through the SideEffect below.
    val state = remember(scope) {
        MyPullRefreshState(scope, onRefreshState, refreshingOffsetPx, thresholdPx, displayThresholdPx)
    }

    // Keep the state in sync with the latest parameters
    SideEffect {
        state.refreshing = refreshing
        state.setThreshold(thresholdPx, displayThresholdPx)
        state.refreshingOffset = refreshingOffsetPx
    }

    return state
}

class MyPullRefreshState(
    private val animationScope: CoroutineScope,
    private val onRefresh: State<() -> Unit>,
    internal var refreshingOffset: Float,
    internal var refreshThreshold: Float,
    private var displayThreshold: Float,
) {
    private val _position = mutableFloatStateOf(0f)
    val position: Float by _position

    val adjustedDistancePulled: Float
        get() = if (refreshing) {
            position + refreshingOffset
        } else {
            position
        }

    private val _progress = mutableFloatStateOf(0f)
    val progress: Float by _progress

    private val adjustedThreshold: Float
        get() = if (refreshing) {
            displayThreshold
        } else {
            refreshThreshold
        }

    private fun updatePosition(position: Float) {
        _position.floatValue = position
        // Progress is the position as a fraction of the threshold in effect, for example 60 px
        // against 120 px gives 0.5, and it can exceed 1.
        _progress.floatValue = position / adjustedThreshold
    }

    private val _refreshing = mutableStateOf(false)

    var refreshing: Boolean
        get() = _refreshing.value
        /**
         * Only a real change does anything, and switching refreshing off animates the indicator
         * back to position 0.
         */
        internal set(value) {
            if (value != _refreshing.value) {
                _refreshing.value = value
                if (!value) {
                    animateIndicatorTo(0f)
                }
            }
        }

    internal fun setThreshold(refreshThreshold: Float, displayThreshold: Float) {
        this.refreshThreshold = refreshThreshold
        this.displayThreshold = displayThreshold
    }

    private val adjustedThresholdPx: Float
        get() = if (refreshing) {
            displayThreshold
        } else {
            refreshThreshold
        }


    /**
     * The offset is capped at the threshold in effect, for example 200 px pulled with a 120 px
     * threshold gives 120; indicatorOffsetInt then rounds up.
     */
    private val indicatorOffset
        get() = min(adjustedDistancePulled, adjustedThreshold)

    internal val indicatorOffsetInt: Int
        get() = ceil(indicatorOffset).toInt()

    private fun animateIndicatorTo(offset: Float) = animationScope.launch {
        // mutate cancels any animation still running under this mutex before this one starts, so
        // two animations never write the position at once.
        mutatorMutex.mutate() {
            animate(initialValue = _position.floatValue, targetValue = offset) { value, _ ->
                updatePosition(value)
            }
        }
    }

    private val mutatorMutex = MutatorMutex()

    fun onPull(pullDelta: Float): Float {
        val adjustedDelta = pullDelta * DragMultiplier

        // While refreshing, an upward drag is consumed only down to the adjusted distance:
        // position 30, offset 40 and delta -100 consume -70 and leave position -40.
        return if (refreshing && adjustedDelta < 0f) {
            // While refreshing, we claim everything
            val adjustedConsumed = max(adjustedDelta, -adjustedDistancePulled)
            updatePosition(position + adjustedConsumed)
            adjustedConsumed
        } else if (!refreshing) {
            // When not refreshing, the position is clamped at 0: position 10 and delta -25 give 0,
            // and -10 is reported as consumed.
            val newPosition = max(position + adjustedDelta, 0f)
            val dragConsumed = newPosition - position
            updatePosition(newPosition)
            dragConsumed
        } else {
            // A downward drag during a refresh is not consumed.
            0f
        }
    }

    fun onRelease(velocity: Float): Float {
        return if (!refreshing) { // Don't consume the velocity while refreshing
            // Past the threshold the callback runs and the position stays put until the caller
            // sets refreshing.
            if (adjustedDistancePulled > adjustedThresholdPx) {
                onRefresh.value()
            } else {
                animateIndicatorTo(0f)
            }
            (if (adjustedDistancePulled > refreshThreshold) velocity else 0f)
        } else {
            0f
        }
    }
}
