/*
 * Wraps a user icon URL in a Composable taking a String that draws the painter resolved from that
 * URL.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * ユーザーアイコンを InlineTextContent として配置するための Composable lambda。
 */
private class AppendUserIconLambda(
    private val userIconUrl: String,
    private val contentDescription: String,
    private val modifier: Modifier,
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(it: String) {
        // The String argument is unused, and TPComposeUtil resolves the painter from userIconUrl
        // each time invoke runs.
        Image(
            painter = TPComposeUtil.resolveUserIconPainter(userIconUrl),
            contentDescription = contentDescription,
            modifier = modifier,
        )
    }
}
