/*
 * Renders an AnnotatedString with BasicText and turns taps and long presses on it into callbacks
 * that carry the character offset under the finger, the touch position in pixels and the text's
 * measured size. BasicText's layout callback stores the latest TextLayoutResult in Compose state.
 * The gesture handler reads that result to map a position to an offset. Each press is also sent to
 * the caller's MutableInteractionSource, so that indications follow the touch.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize

/**
 * The caller must supply an interactionSource, because press and release interactions are emitted
 * into it.
 */
@Composable
fun MyClickableText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    onClick: (offset: Int, offsetPixels: Offset, size: IntSize) -> Unit,
    onLongClick: (offset: Int, offsetPixels: Offset, size: IntSize) -> Unit = { _, _, _ -> },
    inlineContent: Map<String, InlineTextContent> = mapOf(),
    interactionSource: MutableInteractionSource,
) {
    var tapped by remember { mutableStateOf(false) }
    // This stays null until the first layout pass, so taps that arrive before then are dropped
    // without calling onClick or onLongClick.
    var layoutResult: TextLayoutResult? by remember { mutableStateOf(null) }

    // The gesture coroutine is keyed on onClick, so it restarts whenever a new onClick lambda is
    // passed.
    val pressIndicator = Modifier.pointerInput(onClick) {
        detectTapGestures(
            onLongPress = {
                layoutResult?.let { layoutResult ->
                    onLongClick(layoutResult.getOffsetForPosition(it), it, size)
                }
            },
            // Emits press/release interactions so that indications follow the touch
            onPress = { pressPos ->
                tapped = true
                val press = PressInteraction.Press(pressPos)
                interactionSource.emit(press)
                tryAwaitRelease()
                interactionSource.emit(PressInteraction.Release(press))
                tapped = false
            },
            onTap = { pos ->
                layoutResult?.let { layoutResult ->
                    val offsetInt = layoutResult.getOffsetForPosition(pos)
                    // getOffsetForPosition returns the character offset nearest the touch point,
                    // and size is the pointer input area in pixels.
                    onClick(offsetInt, pos, size)
                }
            }
        )
    }
    // Caller modifiers come before the gesture modifier, and the layout result is stored before
    // the caller's onTextLayout runs.
    BasicText(
        text = text,
        modifier = modifier.then(pressIndicator),
        style = textStyle,
        onTextLayout = {
            layoutResult = it
            onTextLayout(it)
        },
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        inlineContent = inlineContent
    )
}
