package com.fennoria.core.util

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.TPConfig

/**
 * Puts emoji images into text: the Twitter emoji images over the Unicode emoji (when the emoji
 * size setting asks for them), and the custom emoji of Mastodon and Misskey over their
 * ":shortcode:" codes.
 */
object CoreEmojiUtil {

    private const val MASTODON_EMOJI_CODE_REGEX = ":([a-zA-Z0-9_]{2,}):"

    /**
     * Misskey codes may name the emoji's server: ":name@host:".
     */
    private const val MISSKEY_EMOJI_CODE_REGEX = ":([a-zA-Z0-9_+\\-]+(?:@[a-zA-Z0-9_.\\-]+)?):"

    fun replaceEmojiToTwitterEmojiImageSpanIfEnabled(
        ssb: SpannableStringBuilder,
        emojiHelper: EmojiHelper,
        imageGetter: Html.ImageGetter?,
    ) {
        if (TPConfig.showTwitterEmoji) {
            emojiHelper.replaceEmojiToEmojiImageSpan(ssb, imageGetter)
        }
    }

    /**
     * Covers every ":shortcode:" of the given emoji in ssb with the emoji's image (the animated one
     * when animation is on). A code whose image can't be had stays as text.
     */
    fun replaceTPEmojiToImageSpan(
        ssb: SpannableStringBuilder,
        emojiHelper: EmojiHelper,
        imageGetter: Html.ImageGetter?,
        emojis: List<TPEmoji>,
        emojiSizeType: EmojiSizeType,
    ) {
        if (imageGetter == null || emojis.isEmpty()) {
            return
        }
        val text = ssb.toString()
        emojis.forEach { emoji ->
            val code = ":${emoji.shortcode}:"
            val url = if (TPConfig.enableAnimationEmoji.value || emoji.staticUrl.isEmpty()) emoji.url else emoji.staticUrl
            var start = text.indexOf(code)
            while (start >= 0) {
                val drawable = if (imageGetter is EmojiImageGetter) {
                    imageGetter.getDrawable(url, emojiSizeType, (emoji.width ?: 0).toFloat(), (emoji.height ?: 0).toFloat())
                } else {
                    imageGetter.getDrawable(url)
                }
                if (drawable != null) {
                    val span: ImageSpan = emojiHelper.createEmojiImageSpan(drawable, drawable.bounds.height().toFloat())
                    ssb.setSpan(span, start, start + code.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                start = text.indexOf(code, start + code.length)
            }
        }
    }

    /**
     * The pattern of a custom emoji code of the service (its first group is the short code), or
     * null for the services without custom emoji.
     */
    fun getServiceEmojiCodeRegex(serviceType: ServiceType): String? {
        return when (serviceType) {
            ServiceType.Mastodon -> MASTODON_EMOJI_CODE_REGEX
            ServiceType.Misskey -> MISSKEY_EMOJI_CODE_REGEX
            else -> null
        }
    }

    /**
     * Calls action with the start and end of each custom emoji code in text, and the code without
     * its colons, in order.
     */
    fun forEachCustomEmojis(text: String, serviceType: ServiceType, action: (start: Int, end: Int, emojiCode: String) -> Unit) {
        val regex = getServiceEmojiCodeRegex(serviceType) ?: return
        Regex(regex).findAll(text).forEach { match ->
            action(match.range.first, match.range.last + 1, match.groupValues[1])
        }
    }
}
