/*
 * Renders a poll into a SpannableStringBuilder as styled text. Each option gets a checkbox icon
 * and its label. A results row is added when the poll is closed, when the user has already voted,
 * or when forced. That row holds a bar image sized relative to the leading option, a rounded
 * percentage and the raw vote count. A footer then gives the total votes and either the closing
 * time or a final-results note.
 */
package com.fennoria.timeline_renderer_impl

import com.atermenji.android.iconicdroid.icon.IconicIcon
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import com.fennoria.core.util.iconicFontDrawableIcon
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.public_resource.R
import com.fennoria.shared_core.ui.PollsBarDrawable
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.TkUtil
import twitter4j.Poll2
import kotlin.math.roundToInt

object TwPollsRenderer {
    fun appendPollsAsText(
        context: Context,
        ssb: SpannableStringBuilder,
        poll: Poll2,
        theme: Theme,
        emojiHelper: EmojiHelper,
        textViewWidth: Int,
        spScale: Float,
        forceShowVotes: Boolean,
    ) {
        // Both totals are computed once before the loop: the sum feeds the percentages and the
        // maximum scales the bars. For example, with votes 30, 10 and 0, the sum is 40 and the
        // maximum is 30.
        val sumVotes = poll.options.sumOf { it.votes }
        val maxVotes = poll.options.maxOfOrNull { it.votes } ?: 0

        // Choice numbers are 1-based, so they can be compared with poll.selectedChoice.
        poll.options.forEachIndexed { index, option ->
            val choiceNumber = index + 1

            // 選択肢
            ssb.appendWith(" ")
                .iconicFontDrawableIcon(
                    context = context,
                    iconicFontIcon = if (poll.selectedChoice != choiceNumber) {
                        // Only the choice matching selectedChoice gets a filled check; with no
                        // selection every option shows the empty box.
                        IconicIcon.CHECK_EMPTY
                    } else {
                        IconicIcon.CHECK
                    },
                    color = theme.urlColor,
                    sizeDp = 1.8f * FontSize.listDateSize,
                    emojiHelper = emojiHelper,
                )
            ssb.appendWith(" " + option.label).foregroundColor(theme.urlColor)
            ssb.append("\n")

            if (poll.votingStatus == Poll2.VotingStatus.CLOSED || forceShowVotes || poll.selectedChoice != null) {
                // 各選択肢の集計結果表示（終了済、あるいは投票済の場合に表示）
                val startImageIndex = ssb.length
                // This single space is the character that the ImageSpan below replaces with the
                // bar.
                ssb.append(" ")
                // The bar's full width is the text view width minus a reserve scaled by
                // spScale/14.
                val imageWidth = (
                    textViewWidth
                        - TkUtil.spToPixel(context, 80f) * spScale / 14f
                    )
                // The bar is relative to the leading option, not to the total. With votes 30/10/0
                // and a maximum of 30, the rates are 1, 0.333 and 0. A maximum of zero gives a
                // rate of 0 instead of dividing by zero.
                val widthRate = if (maxVotes == 0) {
                    0f
                } else {
                    (option.votes).toFloat() / maxVotes
                }
                val barDrawable = PollsBarDrawable(theme.urlColor.value).apply {
                    setBounds(
                        0,
                        0,
                        (imageWidth * widthRate).toInt(),
                        TkUtil.dipToPixel(context, 16),
                    )
                }
                // The span covers exactly the one placeholder space appended since
                // startImageIndex.
                ssb.setSpan(
                    ImageSpan(barDrawable),
                    startImageIndex,
                    ssb.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )

                // Percentages are rounded separately, so they may not add up to 100. With 30/10/0
                // out of 40, the output is 75%, 25% and 0%. With no votes, 0% is shown.
                ssb.appendWith(
                    " " + (
                        if (sumVotes < 1) {
                            0
                        } else {
                            (option.votes * 100.0 / sumVotes).roundToInt()
                        }
                        )
                        + "%",
                ).relativeSize(0.9f)

                ssb.appendWith(" (" + option.votes + ")").relativeSize(0.7f)

                ssb.append("\n")
            }
        }

        // 投票数、期限
        ssb.appendWith("\n").relativeSize(0.2f)

        val votesText = context.getString(R.string.votes, sumVotes)

        // A null status yields an empty string, so the footer ends right after the separator.
        val untilText = when (poll.votingStatus) {
            null -> ""
            Poll2.VotingStatus.OPEN -> context.getString(
                R.string.polls_until,
                TPDateTimeUtil.formatDateTimeText(context, poll.endDatetime),
            )

            Poll2.VotingStatus.CLOSED -> context.getString(R.string.polls_final_results)
        }

        ssb.appendWith("$votesText・$untilText\n")
            .absoluteSize(context, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
    }
}
