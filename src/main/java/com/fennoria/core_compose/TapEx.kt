package com.fennoria.core_compose

import A.B_2
import A0.K_2
import B.l_2
import B.n_2
import b1.r_2
import jp.quasatro.util.MyLog
import n0.g_2

/**
 * タップ・長押しを検出し、その x 座標を正規化して通知する。
 *
 * 実体は `A.B_2.j` に委譲する。
 *
 * 正規化後の値は (x - iconSize) / (横幅 - iconSize)。
 * 負数や 1.0 超の値になることもある。
 *
 * @param iconSize 正規化時に x 座標と横幅から差し引く幅
 * @param onLongClick 正規化された長押し位置の x を受け取る
 * @param interactionSource 押下・離した時の Interaction の通知先
 * @param onClickBody 正規化されたタップ位置の x を受け取る
 */
private suspend fun K_2.tapEx(
    iconSize: Float,
    onLongClick: (offset: Float) -> Unit,
    interactionSource: l_2,
    onClickBody: (offset: Float) -> Unit,
) {
    // Example: x=150, width=350 and w1(iconSize)=50 give (150-50)/(350-50)=0.333. If the width
    // equals w1(iconSize), the float division yields infinity or NaN instead of throwing. In
    // onPress, the release is built from the same press object and is sent only after x1()
    // returns.
    B_2.j(
        this,
        onLongPress = { offset ->
            MyLog.dd("detectTapGestures: onLongPress(${g_2.m(offset.v())} <- ${r_2.g(a())})")
            val x2 = g_2.m(offset.v()) - w1(iconSize)
            val w2 = r_2.g(a()) - w1(iconSize)
            val xRate = x2 / w2
            MyLog.dd("detectTapGestures: 補正後のタップ位置: x=$x2, w=$w2, $xRate")
            onLongClick(xRate)
        },
        onPress = {
            val press = n_2.b_2(it.v(), null)
            interactionSource.b(press)
            x1()
            interactionSource.b(n_2.c_2(press))
        },
        onTap = { offset ->
            MyLog.dd("detectTapGestures: onTap(${g_2.m(offset.v())} <- ${r_2.g(a())})")
            val x2 = g_2.m(offset.v()) - w1(iconSize)
            val w2 = r_2.g(a()) - w1(iconSize)
            val xRate = x2 / w2
            MyLog.dd("detectTapGestures: 補正後のタップ位置: x=$x2, w=$w2, $xRate")
            onClickBody(xRate)
        },
    )
}
