package com.fennoria.pf_mst_profile_fragment.util

import android.text.SpannableStringBuilder
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.shared_core.util.TPHtmlUtil
import mastodon4j.api.entity.Emoji
import java.text.DecimalFormat

/**
 * Profile note helpers shared by the Mastodon profile screen.
 */
object MstProfileFragmentUtil {
    fun makeDescriptionFromNote(note: String, emojis: List<Emoji>, imageGetter: EmojiImageGetter, emojiHelper: EmojiHelper): CharSequence {
        val ssb = SpannableStringBuilder()
        // The note is HTML and is converted first, so emoji shortcodes are matched in the rendered
        // text, not inside markup.
        ssb.append(TPHtmlUtil.fromHtmlCompatWithTrimTrailingWhitespace(note))
        CoreEmojiUtil.replaceTPEmojiToImageSpan(ssb, emojiHelper, imageGetter, emojis.map { it.toTPEmoji }, EmojiSizeType.Body)
        return ssb
    }

    /**
     * A null count shows as "0". Otherwise digits are grouped, e.g. 1234567 gives "1,234,567",
     * using the default locale's separator.
     */
    fun formatCountText(count: Long?): CharSequence {
        val countText = if (count != null) {
            val df = DecimalFormat("#,###")
            df.format(count)
        } else {
            "0"
        }
        return countText
    }

}
