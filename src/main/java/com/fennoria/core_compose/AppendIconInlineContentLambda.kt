package com.fennoria.core_compose

import H0.O_2
import androidx.compose.runtime.Composable
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.toDrawable
import h0.i_2
import o0.Q_2
import v1.b_2
import y.I_2

/**
 * アイコンを InlineTextContent として配置するための Composable lambda。
 */
private class AppendIconInlineContentLambda(
    private val iconWithColor: IconWithColor,
    private val inlineContentId: String,
    private val modifier: i_2,
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(it: String) {
        // The drawable is built against O_2.g().current on each call and then turned into a
        // bitmap; the String argument is ignored.
        I_2.b(
            bitmap = Q_2.c(b_2.b(iconWithColor.toDrawable(O_2.g().current))),
            contentDescription = inlineContentId,
            modifier = modifier,
        )
    }
}
