/*
 * Shows a logo image centered in a box that double tap or long press toggles into and out of an
 * enlarged big mode, reporting each change through onStartDragging or onStopDragging. In big mode,
 * each drag delta is added to two Animatable offsets that shift the image inside the box. Outside
 * big mode, drags are consumed but the image does not move. When any drag ends, one of three
 * animation sequences, chosen at random, brings both offsets back to zero, Y first and then X. The
 * box size animates between logoSize and 1.5 times logoSize.
 */
package com.fennoria.core_compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch

/**
 * 長押し・ダブルタップでドラッグ可能になり、離すとランダムなアニメーションで元の位置に戻るロゴ
 */
@Composable
fun BouncingDraggableLogo(
    painter: Painter,
    logoSize: Dp = 100.dp,
    onStartDragging: () -> Unit = {},
    onStopDragging: () -> Unit = {},
) {
    // アニメーション対象の状態を Animatable で管理
    val offsetX = remember { Animatable(0f) }
    // Both offsets are in pixels from the centered position and start at 0, so the image begins
    // centered; remember keeps them across recompositions.
    val offsetY = remember { Animatable(0f) }
    // アニメーションを起動するためのコルーチンスコープ
    val scope = rememberCoroutineScope()
    // Only the tap handlers flip bigMode, and nothing resets it when a drag ends, so the logo
    // stays draggable until the user toggles it again.
    var bigMode by remember { mutableStateOf(false) }

    // With the default 100.dp, big mode targets 150.dp, and the size moves there with the default
    // animation instead of jumping.
    val size by animateDpAsState(
        targetValue = if (bigMode) (logoSize * 1.5f) else logoSize,
        label = ""
    )
    // Taps and drags are handled in separate pointerInput blocks, so each detector runs its own
    // gesture loop on the same box.
    Box(
        modifier = Modifier
            .size(size)
            .zIndex(10f)
            .pointerInput(Unit) {
                // The callback fires after the flip, so onStartDragging means big mode was just
                // entered and onStopDragging means it was just left. The empty trailing lambda is
                // the single-tap handler and does nothing.
                detectTapGestures(
                    onDoubleTap = {
                        bigMode = !bigMode
                        if (bigMode) onStartDragging() else onStopDragging()
                    },
                    onLongPress = {
                        bigMode = !bigMode
                        if (bigMode) onStartDragging() else onStopDragging()
                    },
                ) { }
            }
            .pointerInput(Unit) {
                // onDragEnd also runs when not in big mode; the offsets are then already 0, so the
                // return animation has nothing to move.
                detectDragGestures(
                    onDragEnd = {
                        scope.launch {
                            // ドラッグ終了時に0(中央)に戻る様にアニメーション
                            val patterns = listOf<suspend () -> Unit>(
                                {
                                    // Within a pattern the suspend calls run one after another, so
                                    // X starts only when Y is done. Here Y takes 100 + 300 ms and
                                    // X then takes 800 ms, about 1.2 s in total.
                                    offsetY.animateTo(
                                        targetValue = 0f,
                                        animationSpec = tween(
                                            durationMillis = 300,
                                            delayMillis = 100,
                                            easing = FastOutSlowInEasing
                                        )
                                    )
                                    offsetX.animateTo(
                                        targetValue = 0f,
                                        animationSpec = tween(
                                            durationMillis = 800,
                                            delayMillis = 0,
                                            easing = LinearOutSlowInEasing
                                        )
                                    )
                                },
                                {
                                    offsetY.animateTo(
                                        targetValue = 0f,
                                        animationSpec = tween(
                                            durationMillis = 300,
                                            delayMillis = 100,
                                            easing = FastOutSlowInEasing
                                        )
                                    )
                                    // A damping ratio of 0.5 makes X overshoot 0 and swing before
                                    // it settles, unlike the tween endings.
                                    offsetX.animateTo(
                                        targetValue = 0f,
                                        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f)
                                    )
                                },
                                {
                                    offsetY.animateTo(
                                        targetValue = 0f,
                                        animationSpec = tween(
                                            durationMillis = 600,
                                            delayMillis = 100,
                                            easing = FastOutLinearInEasing
                                        )
                                    )
                                    // In this pattern X waits another 300 ms after Y's 700 ms,
                                    // then eases in over 800 ms.
                                    offsetX.animateTo(
                                        targetValue = 0f,
                                        animationSpec = tween(
                                            durationMillis = 800,
                                            delayMillis = 300,
                                            easing = FastOutSlowInEasing
                                        )
                                    )
                                },
                            )
                            // パターンからランダムに1つ選んで実行
                            val builder = patterns.random()
                            // random() picks one of the three lambdas with equal chance. It runs
                            // inside the launched coroutine because animateTo suspends.
                            builder.invoke()
                        }
                    },
                ) { change, dragAmount ->
                    change.consume()
                    if (bigMode) // bigModeじゃなければ動かさない
                        scope.launch {
                            // snapTo sets the value without animating, so the image follows the
                            // finger. For example, an offset of 20 plus a drag of 5 gives 25. It
                            // is launched because the drag callback is not a suspend function.
                            offsetX.snapTo(targetValue = offsetX.value + dragAmount.x)
                            offsetY.snapTo(targetValue = offsetY.value + dragAmount.y)
                        }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painter,
            contentDescription = "Logo",
            modifier = Modifier
                .offset {
                    // Reading the values inside the offset lambda applies them at placement time,
                    // and toInt drops any fraction.
                    IntOffset(
                        offsetX.value.toInt(),
                        offsetY.value.toInt()
                    )
                }
        )
    }
}
