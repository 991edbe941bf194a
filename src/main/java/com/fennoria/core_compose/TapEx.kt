package com.fennoria.core_compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import jp.quasatro.util.MyLog

/**
 * タップ・長押しを検出し、その x 座標を正規化して通知する。
 *
 * 正規化後の値は (x - iconSize) / (横幅 - iconSize)。
 * 負数や 1.0 超の値になることもある。
 *
 * @param iconSize 正規化時に x 座標と横幅から差し引く幅
 * @param onLongClick 正規化された長押し位置の x を受け取る
 * @param interactionSource 押下・離した時の Interaction の通知先
 * @param onClickBody 正規化されたタップ位置の x を受け取る
 */
internal suspend fun PointerInputScope.tapEx(
    iconSize: Dp,
    onLongClick: (offset: Float) -> Unit,
    interactionSource: MutableInteractionSource,
    onClickBody: (offset: Float) -> Unit,
) {
    // Example: x=150, width=350 and iconSize.toPx()=50 give (150-50)/(350-50)=0.333. If the width
    // equals iconSize.toPx(), the float division yields infinity or NaN instead of throwing. In
    // onPress, the release is built from the same press object and is sent only after
    // tryAwaitRelease() returns.
    detectTapGestures(
        onLongPress = { offset ->
            MyLog.dd("detectTapGestures: onLongPress(${offset.x} <- ${size.width})")
            val adjustedX = offset.x - iconSize.toPx()
            val adjustedWidth = size.width - iconSize.toPx()
            val xRate = adjustedX / adjustedWidth
            MyLog.dd("detectTapGestures: 補正後のタップ位置: x=$adjustedX, w=$adjustedWidth, $xRate")
            onLongClick(xRate)
        },
        onPress = {
            val press = PressInteraction.Press(it)
            interactionSource.emit(press)
            tryAwaitRelease()
            interactionSource.emit(PressInteraction.Release(press))
        },
        onTap = { offset ->
            MyLog.dd("detectTapGestures: onTap(${offset.x} <- ${size.width})")
            val adjustedX = offset.x - iconSize.toPx()
            val adjustedWidth = size.width - iconSize.toPx()
            val xRate = adjustedX / adjustedWidth
            MyLog.dd("detectTapGestures: 補正後のタップ位置: x=$adjustedX, w=$adjustedWidth, $xRate")
            onClickBody(xRate)
        },
    )
}
