/*
 * Builds theme-aware colors, drawables and spans for shared UI. Several helpers read
 * Theme.currentTheme at call time and scale an account or tab color through
 * SharedColorUtil.darkenColor. The factor is above 1 in the light theme and below 1 in the dark
 * one, and the results become left-to-right GradientDrawables. Text colors for a background come
 * from isDarkColor's luminance test, which the rounded-border helpers use when appending colored
 * account labels to a SpannableStringBuilder. The selectable-background helpers resolve the
 * theme's selectableItemBackground and reuse its ripple mask.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.util.TypedValue

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.R

object SharedResourceUtil {
    fun getTextColor(context: Context, darkColor: Boolean): Int {
        // darkColor describes the background, so a dark background gets light grey text and a
        // light one gets near-black.
        return context.getColor(if (darkColor) R.color.md_color_grey_200 else R.color.md_color_grey_900)
    }

    fun getTextColorOfBackgroundColor(context: Context, @ColorInt backgroundColor: Int): Int {
        val isDarkColor = isDarkColor(backgroundColor)
        return getTextColor(context, isDarkColor)
    }

    /**
     * The same choice without a Context: light grey (md_color_grey_200) on a dark background,
     * near-black (md_color_grey_900) on a light one.
     */
    fun getTextColorOfBackgroundColor(@ColorInt backgroundColor: Int): Int {
        return if (isDarkColor(backgroundColor)) 0xFFEEEEEE.toInt() else 0xFF212121.toInt()
    }

    // 輝度(BT.709の係数)が160未満なら暗い色とみなす
    fun isDarkColor(color: Int): Boolean {
        // Alpha is ignored. Pure red (255,0,0) gives 54, which counts as dark; pure green
        // (0,255,0) gives 182, which counts as light.
        val brightness = (0.2126 * (Color.red(color)) + 0.7152 * (Color.green(color)) + 0.0722 * (Color.blue(color))).toInt()
        return brightness < 160
    }

    // スペースに続けて背景色つきの文字列を追加する
    fun appendWithRoundedBorder(
        context: Context,
        ssb: SpannableStringBuilder,
        @ColorInt color: Int,
        accountName: String,
        relativeSizeRatio: Float = 0.8f,
        roundedCornerRatio: Float = 0.1f,
    ) {
        // The leading space separates the label from the text before it, and the trailing U+3000
        // ideographic space keeps the following text clear of the rounded background.
        ssb.append(" ")

        ssb.appendWith(accountName)
            .relativeSize(relativeSizeRatio)
            .roundedBackground(
                context.resources,
                backgroundColor = color,
                foregroundColor = color,
                relativeSizeRatio = relativeSizeRatio,
                roundedCornerRatio = roundedCornerRatio,
                needTrailingSpace = true
            )
        ssb.append("\u3000")
    }

    /**
     * If context is null or the attribute does not resolve, the fresh TypedValue keeps resourceId
     * 0.
     */
    fun getSelectableItemBackgroundResourceId(context: Context?): Int {
        val outValue = TypedValue()
        context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        return outValue.resourceId
    }

    fun makeSelectableItemBackgroundWithDrawable(
        context: Context,
        foregroundDrawable: Drawable,
    ): Drawable {
        // The cast requires the theme's selectableItemBackground to be a RippleDrawable; only its
        // mask layer is reused.
        val rippleDrawable = ContextCompat.getDrawable(
            context,
            getSelectableItemBackgroundResourceId(context),
        ) as RippleDrawable

        // The foreground is registered only for state_enabled, so in a disabled state no entry
        // matches and the image is not drawn.
        val stateListDrawableImage = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_enabled), foregroundDrawable)
        }
        return RippleDrawable(
            ColorStateList.valueOf(Color.GRAY),
            stateListDrawableImage,
            rippleDrawable.findDrawableByLayerId(android.R.id.mask)
        )
    }

    // returns drawable
    fun makePagerTabStripBackgroundDrawable(@ColorInt color: Int): Drawable {
        // The given color sits in the middle and the adjusted color at both edges, so the strip is
        // symmetric: factor 1.1 in the light theme, 0.9 in the dark one.
        val colorStart = if (Theme.currentTheme.isLightTheme) {
            SharedColorUtil.darkenColor(color, 1.1f)
        } else {
            SharedColorUtil.darkenColor(color, 0.9f)
        }
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(colorStart, color, colorStart)
        )
    }

    /**
     * The right end of makeAccountBackgroundDrawable's gradient for the account color.
     */
    @ColorInt
    fun getRightSideGradientColor(@ColorInt accountColor: Int): Int {
        // These factors must stay equal to those in makeAccountBackgroundDrawable so that this
        // color matches that gradient's right end.
        return if (Theme.currentTheme.isLightTheme) {
            SharedColorUtil.darkenColor(accountColor, 1.2f)
        } else {
            SharedColorUtil.darkenColor(accountColor, 0.8f)
        }
    }

    // returns drawable
    fun makeAccountBackgroundDrawable(integer: Int?): Drawable {
        val backgroundDrawable: Drawable
        // A null color gives a flat ColorDrawable from TPColor chosen by theme. Otherwise the
        // account color is at the left and startColor, despite its name, is at the right.
        if (integer != null) {
            val startColor = if (Theme.currentTheme.isLightTheme) {
                SharedColorUtil.darkenColor(integer, 1.2f)
            } else {
                SharedColorUtil.darkenColor(integer, 0.8f)
            }
            backgroundDrawable = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(integer, startColor)
            )
        } else {
            val drawableResId = if (Theme.currentTheme.isLightTheme) TPColor.COLOR_WHITE_A0 else TPColor.COLOR_BLACK_20
            backgroundDrawable = ColorDrawable(drawableResId.value)
        }
        return backgroundDrawable
    }

    // returns drawable
    fun makeAccountBackgroundDrawable2(@ColorInt integer: Int): Drawable {
        // Same layout as makeAccountBackgroundDrawable, but with stronger factors (1.4 and 0.6),
        // so the right end moves further from the account color.
        val startColor = if (Theme.currentTheme.isLightTheme) {
            SharedColorUtil.darkenColor(integer, 1.4f)
        } else {
            SharedColorUtil.darkenColor(integer, 0.6f)
        }
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(integer, startColor)
        )
    }

    // returns drawable
    @Suppress("unused")
    fun makeAccountBackgroundDrawable3(@ColorInt endColor: Int): Drawable {
        // The factor is a fixed 0.5 whatever the theme, and the adjusted color goes on the left
        // with endColor on the right, the reverse of the other account gradients.
        val drawableResId = SharedColorUtil.darkenColor(endColor, 0.5f)
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(drawableResId, endColor)
        )
    }

    /**
     * Pinned items get ic_push_pin_black on dark colors and ic_push_pin_blue2 otherwise; unpinned
     * items get the blank black or blank white pin.
     */
    fun getPinnedDrawableResource(pinned: Boolean, darkColor: Boolean): Int {
        return if (pinned) {
            if (darkColor) R.drawable.ic_push_pin_black else R.drawable.ic_push_pin_blue2
        } else {
            if (darkColor) R.drawable.ic_push_pin_blank_black else R.drawable.ic_push_pin_blank_white
        }
    }

    fun appendWithRoundedBorder(
        context: Context,
        ssb: SpannableStringBuilder,
        integer: Int?,
        accountName: String,
        itemColor: TPColor,
    ) {
        // With an account color, the label color is the text color for that background, light grey
        // or near-black; without one, it is itemColor.value.
        val integer2 = if (integer != null) {
            getTextColorOfBackgroundColor(context, integer)
        } else {
            itemColor.value
        }
        appendWithRoundedBorder(context, ssb, integer2, accountName)
    }

    /**
     * Unlike getPinnedDrawableResource, this returns a Drawable built from TPIcons and takes no
     * color argument.
     */
    fun getPinnedDrawableDrawable(context: Context, active: Boolean): Drawable {
        return if (active) {
            TPIcons.pinned.toDrawable(context)
        } else {
            TPIcons.unpinned.toDrawable(context)
        }
    }
}
