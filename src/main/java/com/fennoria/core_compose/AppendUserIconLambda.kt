package com.fennoria.core_compose

import androidx.compose.runtime.Composable
import h0.i_2
import y.I_2

/**
 * ユーザーアイコンを InlineTextContent として配置するための Composable lambda。
 */
private class AppendUserIconLambda(
    private val userIconUrl: String,
    private val contentDescription: String,
    private val modifier: i_2,
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(it: String) {
        // The painter is resolved from userIconUrl on each call; the String argument is not used.
        I_2.a(
            painter = TPComposeUtil.resolveUserIconPainter(userIconUrl),
            contentDescription = contentDescription,
            modifier = modifier,
        )
    }
}
