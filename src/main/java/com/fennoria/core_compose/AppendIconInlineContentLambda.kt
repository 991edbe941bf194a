package com.fennoria.core_compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.domain.IconWithColor
import com.fennoria.icon_api.toDrawable

/**
 * アイコンを InlineTextContent として配置するための Composable lambda。
 */
private class AppendIconInlineContentLambda(
    private val iconWithColor: IconWithColor,
    private val inlineContentId: String,
    private val modifier: Modifier,
) : @Composable (String) -> Unit {
    @Composable
    override fun invoke(it: String) {
        // The drawable is built against LocalContext.current on each call and then turned into a
        // bitmap; the String argument is ignored.
        Image(
            bitmap = iconWithColor.toDrawable(LocalContext.current).toBitmap().asImageBitmap(),
            contentDescription = inlineContentId,
            modifier = modifier,
        )
    }
}
