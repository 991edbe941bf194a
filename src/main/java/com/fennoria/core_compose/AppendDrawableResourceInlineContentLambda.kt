/*
 * Renders a drawable resource id as a Composable taking a String, so it can fill an inline text
 * slot.
 */
package com.fennoria.core_compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * drawable リソースを InlineTextContent として配置するための Composable lambda。
 */
private class AppendDrawableResourceInlineContentLambda(
    private val drawableId: Int,
    private val inlineContentId: String,
    private val modifier: Modifier,
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(it: String) {
        // The String argument is ignored, and inlineContentId doubles as the content description.
        TPComposeUtil.ImageByIconRes(
            resId = drawableId,
            contentDescription = inlineContentId,
            modifier = modifier,
        )
    }
}
