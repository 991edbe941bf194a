/*
 * Reports whether a TextView's current text holds any span of four image-span classes:
 * EmojiImageSpan, EmojiReactionImageSpan, RemoteInstanceBarImageSpan or ShiftedImageSpan.
 */
package com.fennoria.timeline_renderer_impl.util

import android.text.Spanned
import android.widget.TextView
import com.fennoria.common.ui.ShiftedImageSpan
import com.fennoria.emoji.ui.EmojiImageSpan
import com.fennoria.timeline_renderer_impl.RemoteInstanceBarImageSpan
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionImageSpan

object TimelineRendererUtil {
    // 本文中に絵文字やリモートインスタンスバーのSpanがあるか
    fun isTextContainsEmojiSpan(textView: TextView): Boolean {
        val body = textView.text
        // Non-Spanned text can hold no spans and yields false. Otherwise each class is searched
        // over the whole text, returning at the first match.
        if (body is Spanned) {
            val bodySpanned = body
            if (bodySpanned.getSpans(0, bodySpanned.length, EmojiImageSpan::class.java).isNotEmpty()) {
                return true
            }
            if (bodySpanned.getSpans(0, bodySpanned.length, EmojiReactionImageSpan::class.java).isNotEmpty()) {
                return true
            }
            if (bodySpanned.getSpans(0, bodySpanned.length, RemoteInstanceBarImageSpan::class.java).isNotEmpty()) {
                return true
            }
            if (bodySpanned.getSpans(0, bodySpanned.length, ShiftedImageSpan::class.java).isNotEmpty()) {
                return true
            }
        }
        return false
    }
}
