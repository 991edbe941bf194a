/*
 * Turns a Mastodon poll into styled spannable text appended to the caller's builder. Each option
 * gets a checkbox icon and its title. Once the poll has expired or the user has voted, each option
 * also gets a scaled bar image, a rounded percentage and its raw count. A footer gives the total
 * votes and either a final-results note or the expiry time. Custom emoji are resolved last, so
 * they apply to everything built here.
 */
package com.fennoria.timeline_renderer_impl

import com.atermenji.android.iconicdroid.icon.IconicIcon
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.public_resource.R
import com.fennoria.shared_core.ui.PollsBarDrawable
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Poll
import java.util.Date
import kotlin.math.roundToInt

class MstPollsRenderer(private val parentRenderer: TimelineRenderer){

    @Suppress("LongParameterList")
    fun appendPollsAsText(
        context: Context,
        ssb: SpannableStringBuilder,
        poll: Poll,
        theme: Theme,
        emojiHelper: EmojiHelper,
        width: Int,
        fontScale: Float,
    ) {
        // 投票内容のテキスト化
        val totalVotes = poll.options.sumOf { it.votesCount ?: 0L }
        // Bars are scaled against the most-voted option, not the total. With counts 3 and 6, the
        // leader gets the full width and the other gets half. The value is 0 when there are no
        // options.
        val maxVotes = poll.options.maxOfOrNull { it.votesCount ?: 0L } ?: 0L
        poll.options.forEachIndexed { index, option ->
            // アイコン
            val voted = (poll.voted && poll.ownVotes.contains(index))
            ssb.appendWith(" ").iconicFontDrawableIcon(context,
                    if (voted) IconicIcon.CHECK else IconicIcon.CHECK_EMPTY,
                    theme.urlColor, FontSize.listDateSize * 1.8f, emojiHelper, -0.05f)

            // タイトル
            ssb.appendWith(" ${option.title}").foregroundColor(theme.urlColor)
            ssb.append("\n")

            val votesCount = option.votesCount
            // Results stay hidden until the poll has expired or the user has voted. An option
            // whose count is null never gets a bar or figures.
            if ((poll.expired || poll.voted) && votesCount != null) {
                // グラフ表示
                val imageSpanStartIndex = ssb.length
                // This single placeholder character is what the ImageSpan below covers, so the bar
                // takes up exactly one character.
                ssb.append(" ")
                val barMaxWidth = width - TkUtil.spToPixel(context, 80f) * fontScale / 14f
                // The percentage text below uses the total instead: 1 of 3 votes shows 33%, and a
                // zero total shows 0% rather than dividing by zero.
                val ratio = if (maxVotes == 0L) 0f else votesCount.toFloat() / maxVotes
                val d: Drawable = PollsBarDrawable(theme.urlColor.value)
                // The width is truncated to whole pixels, so an option with no votes gets a
                // zero-width bar.
                d.setBounds(0, 0, (barMaxWidth * ratio).toInt(), TkUtil.dipToPixel(context, 16))

                ssb.setSpan(
                    ImageSpan(d),
                    imageSpanStartIndex, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // テキスト情報
                ssb.appendWith(" " + (if (totalVotes < 1L) 0 else (votesCount * 100.0 / totalVotes).roundToInt()) + "%")
                    .relativeSize(0.9f)

                // カッコ付き情報
                ssb.appendWith(" (" + votesCount + ")").relativeSize(0.7f)

                ssb.append("\n")
            }
        }

        // 投票数・投票時間
        ssb.appendWith("\n").relativeSize(0.2f)
        val votes = context.getString(R.string.votes, totalVotes)
        // Open polls with an expiry show that time, and fall back to now when it cannot be parsed.
        // Open polls without one get no suffix.
        val untilStr = if (poll.expired) {
            "・" + context.getString(R.string.polls_final_results)
        } else {
            poll.expiresAt?.let {
                val ldt = Mastodon4jUtil.parseDate(poll.expiresAt ?: "") ?: Date()
                "・" + context.getString(
                    R.string.polls_until,
                    TPDateTimeUtil.formatDateTimeText(context, ldt)
                )
            } ?: ""
        }
        ssb.appendWith("$votes$untilStr\n")
            .absoluteSize(context, FontSize.listDateSize * 1.0f)
            .foregroundColor(theme.dateTextColor)

        // 投票の絵文字を反映する
        parentRenderer.prepareEmojiForMastodon(ssb, parentRenderer.config.mImageGetter, poll.emojis, EmojiSizeType.Body)
    }
}
