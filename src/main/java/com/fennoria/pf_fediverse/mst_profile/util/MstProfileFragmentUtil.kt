/*
 * Profile-screen helpers: one renders an HTML note and swaps its custom emoji codes for image
 * spans, and the other formats a nullable count with grouping separators.
 */
package com.fennoria.pf_fediverse.mst_profile.util

import android.text.SpannableStringBuilder
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.util.TPHtmlUtil
import mastodon4j.api.entity.Emoji
import java.text.DecimalFormat

object MstProfileFragmentUtil {
    fun makeDescriptionFromNote(
        note: String,
        emojis: List<Emoji>,
        imageGetter: EmojiImageGetter,
        emojiHelper: EmojiHelper
    ): CharSequence {
        val editable = SpannableStringBuilder()
        editable.append(TPHtmlUtil.fromHtmlCompatWithTrimTrailingWhitespace(note))

        // 絵文字対応
        val tpEmojis = emojis.map { it -> it.toTPEmoji }
        // Emoji spans are placed on the text after the HTML has been rendered, at the body-text
        // emoji size.
        CoreEmojiUtil.replaceTPEmojiToImageSpan(editable, emojiHelper, imageGetter, tpEmojis, EmojiSizeType.Body)

        return editable
    }

    fun formatCountText(count: Long?): CharSequence {
        val countText = if (count != null) {
            // With this grouping pattern, 1234567 becomes "1,234,567", using the default locale's
            // separator, and a null count shows "0".
            val df = DecimalFormat("#,###")
            df.format(count)
        } else {
            "0"
        }
        return countText
    }
}
