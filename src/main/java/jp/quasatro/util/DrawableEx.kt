package jp.quasatro.util

import android.graphics.drawable.Drawable

/**
 * 描画範囲を Drawable 本来の大きさ(intrinsic size)にする。TextView の Span などで描画するために必要。
 */
fun Drawable.fixBounds() {
    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
}

@JvmName("fixBoundsOf")
fun fixBounds(drawable: Drawable) {
    drawable.fixBounds()
}
