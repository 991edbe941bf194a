package com.fennoria.timeline_renderer_impl.compose

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import com.fennoria.core_compose.TPComposeEmojiUtil
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import jp.quasatro.util.MyLogger

/**
 * Misskey text for the compose quote areas: the text with its custom and Twitter emojis drawn
 * inline (their content goes into inlineContentMap; loaded sizes into emojiSizeSaved).
 */
class MfmToAnnotatedStringConverter(
    private val logger: MyLogger,
    private val theme: Theme,
    private val emojiHelper: EmojiHelper?,
    private val inlineContentMap: MutableMap<String, InlineTextContent>,
    private val emojiSizeType: EmojiSizeType,
    private val emojiSizeSaved: MutableState<Int>,
) {
    fun convertMfmToAnnotatedString(text: String?, emojis: List<TPEmoji>): AnnotatedString {
        if (text == null) return AnnotatedString("")
        return buildAnnotatedString {
            with(TPComposeEmojiUtil) {
                buildEmojiAnnotatedString(text, emojiHelper, emojis, inlineContentMap, emojiSizeType, emojiSizeSaved)
            }
        }
    }
}
