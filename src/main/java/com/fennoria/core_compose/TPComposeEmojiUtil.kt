/*
 * Turns a message string into an AnnotatedString with inline emoji images for Compose text.
 * buildEmojiAnnotatedString runs the custom-emoji pass over the whole text. It hands each stretch
 * between shortcodes to the Twitter-emoji pass, and appends whatever that pass leaves as plain
 * text. Each emoji becomes an InlineTextContent stored in the caller's map under the same id
 * written into the builder, so the map must travel with the string. EmojiImage records the pixel
 * size of non-square images and bumps emojiSizeSaved, so a rebuild can size placeholders from the
 * real image proportions.
 */
package com.fennoria.core_compose

import android.content.Context

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.em

import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.imageLoader

import com.fennoria.core.ui.EmojiImageGetterUtil
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiPixelSize
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_core.TPConfig

internal object TPComposeEmojiUtil {
    fun AnnotatedString.Builder.buildEmojiAnnotatedString(
        text: String,
        helper: EmojiHelper?,
        emojis: List<TPEmoji>,
        inlineContentMap: MutableMap<String, InlineTextContent>,
        emojiSizeType: EmojiSizeType,
        emojiSizeSaved: MutableState<Int> = mutableIntStateOf(0)
    ) {
        // Shortcodes are parsed with Misskey rules, and the Twitter pass only sees text outside
        // them.
        buildCustomEmojiAnnotatedString(
            text,
            emojis,
            inlineContentMap,
            ServiceType.Misskey,
            emojiSizeType,
            emojiSizeSaved
        ) { otherText ->
            buildTwitterEmojiAnnotatedString(otherText, helper, inlineContentMap) { plainText ->
                append(plainText)
            }
        }
    }

    fun AnnotatedString.Builder.buildTwitterEmojiAnnotatedString(
        text: String,
        helper: EmojiHelper?,
        inlineContentMap: MutableMap<String, InlineTextContent>,
        appendOtherText: (String) -> Unit
    ) {
        if (TPConfig.showTwitterEmoji) {
            // Placeholder edge in em: 0.96 for Small, 1.2 for Medium, and 1.44 for any other
            // value.
            val emojiSize = when (TPConfig.emojiSize.value) {
                "Small" -> 1.2.em * 0.8f
                "Medium" -> 1.2.em * 1.0f
                else -> 1.2.em * 1.2f
            }

            // end index of the text appended so far
            var lastIndex = 0
            // With a null helper nothing matches, lastIndex stays 0, and the whole text falls
            // through to the tail append below.
            helper?.forEachEmojis(text) { start, end, matchedText, emojiFilepath ->
                if (start > lastIndex) {
                    appendOtherText(text.substring(lastIndex, start))
                }

                // Offsets are relative to the text passed in. When called from the custom pass,
                // that is the segment, not the full string, so the id uses the builder position.
                val builderStart = this@buildTwitterEmojiAnnotatedString.length
                // For a two-char emoji at builder length 10 the id is emoji:10:12. It has no
                // shortcode part, unlike the custom-emoji ids.
                val id = "emoji:$builderStart:${builderStart + (end - start)}"
                inlineContentMap[id] = InlineTextContent(
                    placeholder = Placeholder(
                        width = emojiSize,
                        height = emojiSize,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
                    )
                ) {
                    AsyncImage(
                        model = emojiFilepath,
                        contentDescription = matchedText,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.aspectRatio(1f),
                    )
                }
                // The id ties this span to the map entry above, and matchedText is kept as the
                // span's alternate text.
                appendInlineContent(id, matchedText)

                lastIndex = end
            }
            // Appends the text after the last emoji, or all of it when nothing matched.
            if (lastIndex < text.length) {
                appendOtherText(text.substring(lastIndex))
            }
        } else {
            appendOtherText(text)
        }
    }

    /**
     * Known shortcodes become inline images and unknown ones stay literal, while text between them
     * goes to appendOtherText.
     */
    private fun AnnotatedString.Builder.buildCustomEmojiAnnotatedString(
        text: String,
        emojis: List<TPEmoji>,
        map: MutableMap<String, InlineTextContent>,
        serviceType: ServiceType,
        type: EmojiSizeType,
        emojiSizeSaved: MutableState<Int>,
        appendOtherText: (String) -> Unit
    ) {
        // end index of the text appended so far
        var lastIndex = 0
        CoreEmojiUtil.forEachCustomEmojis(text, serviceType) { start, end, emojiCode ->
            if (start > lastIndex) {
                appendOtherText(text.substring(lastIndex, start))
            }

            // If the list holds the same shortcode twice, the first entry wins.
            val emoji = emojis.firstOrNull { it.shortcode == emojiCode }
            if (emoji != null) {
                appendWithEmoji(start, end, emojiCode, emoji, map, type, emojiSizeSaved)
            } else {
                // An unknown shortcode goes straight to append, so it bypasses appendOtherText and
                // the Twitter-emoji pass.
                append(text.substring(start, end))
            }

            lastIndex = end
        }
        if (lastIndex < text.length) {
            appendOtherText(text.substring(lastIndex))
        }
    }

    /**
     * Loads one emoji image. When the image is not square, its pixel size is cached by URL and the
     * optional counter is bumped so the text can be rebuilt with the right width.
     */
    @Composable
    fun EmojiImage(
        emojiUrl: String,
        emojiCode: String,
        enableAnimation: Boolean,
        emojiSizeSaved: MutableState<Int>? = null,
        modifier: Modifier = Modifier
    ) {
        val context: Context = LocalContext.current
        val contentScale = ContentScale.Fit

        val imageLoader: ImageLoader = if (enableAnimation) {  // アニメーションの場合はコンテキストのImageLoaderを使う
            (context.applicationContext as AppBaseInterface).imageLoaderForAnimation
        } else {
            context.imageLoader
        }

        // Keyed on url and state, so the callback is recreated only when either changes.
        val onSuccess = remember(emojiUrl, emojiSizeSaved) {
            { result: AsyncImagePainter.State.Success ->
                val w = result.result.drawable.intrinsicWidth
                val h = result.result.drawable.intrinsicHeight
                // Square images are not cached, since appendWithEmoji already falls back to a 1:1
                // ratio when nothing is cached.
                if (w != h) {
                    EmojiImageGetterUtil.misskeyEmojiImageSizeRepository.put(emojiUrl, EmojiPixelSize(w, h))
                    emojiSizeSaved?.let { emojiSizeSaved.value += 1 } // 変更通知
                }
            }
        }

        AsyncImage(
            model = emojiUrl,
            contentDescription = emojiCode,
            imageLoader = imageLoader,
            modifier = modifier,
            onSuccess = onSuccess,
            contentScale = contentScale,
        )
    }

    /**
     * Chooses the animated url or the static one from enableAnimation, and uses the shortcode as
     * the content description.
     */
    @Composable
    fun EmojiImage(
        emoji: TPEmoji,
        enableAnimation: Boolean,
        emojiSizeSaved: MutableState<Int>? = null,
        modifier: Modifier = Modifier
    ) {
        EmojiImage(
            if (enableAnimation) emoji.url else emoji.staticUrl,
            emoji.shortcode,
            enableAnimation,
            emojiSizeSaved,
            modifier
        )
    }

    /**
     * Registers one custom emoji as a placeholder sized from the user's percent setting for the
     * given context and from the image's aspect ratio, then writes its shortcode into the builder.
     */
    private fun AnnotatedString.Builder.appendWithEmoji(
        start: Int,
        end: Int,
        emojiCode: String,
        emoji: TPEmoji,
        map: MutableMap<String, InlineTextContent>,
        type: EmojiSizeType,
        emojiSizeSaved: MutableState<Int>,
    ) {
        // Start and end are relative to the text passed in, and with the shortcode they give each
        // occurrence its own map entry.
        val id = "emoji:$start:$end:$emojiCode"

        val enableAnimation = TPConfig.enableAnimationEmoji.value
        val emojiUrl = if (enableAnimation) emoji.url else emoji.staticUrl // アニメーション有効なら元画像を使う

        val savedEmojiSize: Int = when (type) {
            EmojiSizeType.Name -> TPConfig.customEmojiSizeForName.value
            EmojiSizeType.Body -> TPConfig.customEmojiSizeForBody.value
            EmojiSizeType.Reaction -> TPConfig.customEmojiSizeForReaction.value
        }

        val emojiWidth = emoji.width
        // The API width and height take precedence, and the size cached by EmojiImage is used only
        // when width is null.
        val emojiAspectRatio = if (emojiWidth == null) { // APIから画像サイズが得られていない場合は実際の画像サイズを使う
            val size = EmojiImageGetterUtil.misskeyEmojiImageSizeRepository.get(emojiUrl)
            size?.let { it.width.toFloat() / it.height } ?: 1f // キャッシュがなければとりあえず 1 (1/1) を使う
        } else {
            emojiWidth.toFloat() / emoji.height!!
        }
        val isAnimating = true

        // The setting is clamped to 50..500 percent of 1.2em. For example, 150 with a 2:1 image
        // gives 3.6em wide by 1.8em high, and 20 is raised to 50, giving 0.6em high.
        map[id] = InlineTextContent(
            placeholder = Placeholder(
                width = 1.2.em * savedEmojiSize.coerceIn(50, 500) / 100 * emojiAspectRatio,
                height = 1.2.em * savedEmojiSize.coerceIn(50, 500) / 100 * 1f,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) {
            // Passing emojiSizeSaved lets this image's measured size trigger a rebuild with the
            // corrected width.
            EmojiImage(
                emoji,
                enableAnimation && isAnimating,
                emojiSizeSaved,
                Modifier
            )
        }
        appendInlineContent(id, emojiCode)
    }
}
