package com.fennoria.core.ui.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeColor
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder

/**
 * Backgrounds of list rows for the custom background mode: each row is a vertical gradient from
 * its color down to a bottom color shifted by the gradient level (TPColor.GRAD_DIFF_NONE or 0 give
 * a flat fill), and shows the selection color while pressed, selected or focused.
 */
object BackgroundDrawableHelper {

    /**
     * The bottom color of a row gradient: each of red, green and blue moved by diffLevel and kept
     * within 0..255, alpha unchanged. Example: 0xFF0A0C0D with 8 gives 0xFF121415.
     */
    @JvmStatic
    fun makeBottomGradColor(color: TPColor, diffLevel: Int): Int {
        val c = color.value
        if (diffLevel == TPColor.GRAD_DIFF_NONE) {
            return c
        }
        return Color.argb(
            Color.alpha(c),
            (Color.red(c) + diffLevel).coerceIn(0, 255),
            (Color.green(c) + diffLevel).coerceIn(0, 255),
            (Color.blue(c) + diffLevel).coerceIn(0, 255),
        )
    }

    @JvmStatic
    fun createStateListDrawable(color: TPColor, gradDiffLevel: Int): StateListDrawable {
        val normal: Drawable = if (gradDiffLevel == TPColor.GRAD_DIFF_NONE || gradDiffLevel == 0) {
            ColorDrawable(color.value)
        } else {
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(color.value, makeBottomGradColor(color, gradDiffLevel))
            )
        }
        val selection = Theme.BG_COLOR_FOR_SELECTION.value
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(selection))
            addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(selection))
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(selection))
            addState(intArrayOf(), normal)
        }
    }

    /**
     * The color of the label stripe at the left of a row: the user's label color, or without one
     * the theme background lifted by 8.
     */
    @JvmStatic
    fun resolveLeftColorLabelColor(userColor: TPColor, theme: Theme): Int {
        return if (userColor == ColorLabel.LABEL_COLOR_NONE) {
            makeBottomGradColor(theme.bgColor, 8)
        } else {
            userColor.value
        }
    }

    /**
     * Sets a tweet row's background: the retweet color for a retweet, the mention color for a
     * tweet to the user (forMe), else the normal color. Each drawable is made once per holder.
     */
    @JvmStatic
    fun prepareBackgroundForCustomBG(holder: TimelineAdapterViewHolder, data: ListData, forMe: Boolean) {
        val status = if (data.type == ListData.Type.TW_STATUS) DBCache.sStatusCache.get(data.idAsLong) else null
        val background = when {
            status?.isRetweet == true -> {
                holder.backgroundDrawableRT
                    ?: createStateListDrawable(ThemeColor.bgRtColor, ThemeColor.bgGradDiffLevel).also { holder.backgroundDrawableRT = it }
            }
            forMe -> {
                holder.backgroundDrawableMention
                    ?: createStateListDrawable(ThemeColor.bgMentionColor, ThemeColor.bgGradDiffLevel).also { holder.backgroundDrawableMention = it }
            }
            else -> {
                holder.backgroundDrawableNormal
                    ?: createStateListDrawable(ThemeColor.bgColor, ThemeColor.bgGradDiffLevel).also { holder.backgroundDrawableNormal = it }
            }
        }
        holder.itemView.background = background
    }
}
