/*
 * Appends a Misskey poll to a SpannableStringBuilder as styled text: each choice gets a check icon
 * and its text, and once the user has voted or the poll has expired, a bar image scaled against
 * the leading choice, a rounded percentage and the raw count. A footer with the total votes and
 * the end status follows. The total and the maximum are computed before the loop because every bar
 * and percentage depends on them. Emoji shortcodes in the finished text are resolved last through
 * the parent renderer.
 */
package com.fennoria.timeline_renderer_impl

import com.atermenji.android.iconicdroid.icon.IconicIcon
import android.content.Context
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
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.TkUtil
import misskey4j.entity.Emoji
import misskey4j.entity.Poll
import java.util.Date
import kotlin.math.roundToInt

class MkyPollsRenderer(private val parentRenderer: TimelineRenderer) {
    fun appendPollsAsText(
        context: Context,
        ssb: SpannableStringBuilder,
        poll: Poll,
        theme: Theme,
        emojiHelper: EmojiHelper,
        width: Int,
        scale: Float,
        emojis: List<Emoji>?,
    ) {
        // total votes
        var totalVotes = 0L
        // A null vote count adds zero, so choices without counts still leave a valid total.
        poll.choices.forEach {
            totalVotes += it.votes ?: 0L
        }
        // The leading choice sets the full bar width; with no choices the maximum is 0.
        val maxVotes = poll.choices.maxOfOrNull { it.votes ?: 0L } ?: 0L

        // has voted
        val hasVoted = poll.choices.any { it.voted }

        // expired (an unparsable date counts as not expired)
        val expired = Mastodon4jUtil.parseDate(poll.expiresAt ?: "")?.let { it.time < System.currentTimeMillis() } ?: false

        // choices
        poll.choices.forEach { choice ->
            ssb.appendWith(" ").iconicFontDrawableIcon(
                context,
                if (choice.voted) {
                    // A filled check marks a choice the current user voted for.
                    IconicIcon.CHECK
                } else {
                    IconicIcon.CHECK_EMPTY
                },
                theme.urlColor,
                FontSize.listDateSize * 1.8f,
                emojiHelper,
                -0.05f,
            )

            ssb.appendWith(" ${choice.text}").foregroundColor(theme.urlColor)
            ssb.append("\n")

            // Results stay hidden until the user has voted or the poll has ended.
            if (hasVoted || expired) {
                // draw bar
                val start = ssb.length
                // This space is the character the ImageSpan below replaces with the bar.
                ssb.append(" ")
                // With scale 14 this subtracts exactly 80sp from the width; larger scales subtract
                // more.
                val maxWidth = width - TkUtil.spToPixel(context, 80f) * scale / 14
                // Example: 3 votes against a maximum of 6 gives 0.5, a half-width bar. The zero
                // check avoids dividing by zero when nobody has voted.
                val ratio = if (maxVotes == 0L) {
                    0f
                } else {
                    ((choice.votes ?: 0L).toFloat() / maxVotes)
                }
                val drawable = PollsBarDrawable(theme.urlColor.value).also { drawable ->
                    drawable.setBounds(0, 0, (maxWidth * ratio).toInt(), TkUtil.dipToPixel(context, 16))
                }
                ssb.setSpan(ImageSpan(drawable), start, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // draw percent
                val percent = if (totalVotes >= 1) (100.0 * (choice.votes ?: 0L) / totalVotes).roundToInt() else 0
                // Percent is rounded per choice, e.g. 1 of 3 gives 33, so the shown values may not
                // add up to 100.
                ssb.appendWith(" $percent%")
                    .relativeSize(0.9f)

                // draw votes count
                ssb.appendWith(" (${choice.votes})").relativeSize(0.7f)

                // This newline closes the results line, keeping the next choice's icon on a new
                // line.
                ssb.append("\n")
            }
        }

        // total votes count
        ssb.appendWith("\n").relativeSize(0.2f)
        // The total is passed to the string resource as its format argument.
        val votesStr = context.getString(R.string.votes, totalVotes)

        // expire date
        val e = if (poll.expiresAt != null) {
            // An unparsable date falls back to the current moment.
            val expireDate = Mastodon4jUtil.parseDate(poll.expiresAt ?: "") ?: Date() // 仮
            if (expireDate.time < System.currentTimeMillis()) {
                // 投票終了
                "・" + context.getString(R.string.polls_final_results)
            } else {
                // 投票期限
                val formatDateTime = TPDateTimeUtil.formatDateTimeText(context, expireDate)
                "・" + context.getString(R.string.polls_until, formatDateTime)
            }
        } else {
            ""
        }

        // The footer uses the list date size and date colour, unlike the choice text.
        ssb.appendWith("$votesStr$e\n")
            .absoluteSize(context, FontSize.listDateSize * 1f)
            .foregroundColor(theme.dateTextColor)

        // Runs only after all text is appended, so shortcodes in the choice text are replaced too,
        // at body size.
        parentRenderer.prepareEmojiForMisskey(ssb, parentRenderer.config.mImageGetter, emojis, EmojiSizeType.Body)
    }
}
