/*
 * Describes one menu row in an icon dialog. It configures a left icon, a colour label, a right
 * icon with its own click handler, and the row background. Every setter returns the same item so
 * calls can be chained.
 */
package com.fennoria.icon_api

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.graphics.drawable.Drawable
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor

/**
 * メニュー項目
 */
@Suppress("unused")
interface IconItem {

    val iconId: Int
    val iconDrawable: Drawable?

    // 左アイコンのサイズ
    val leftIconSizeDip: IconSize
    /**
     * Changes the size that leftIconSizeDip reports.
     */
    fun setLeftIconSizeDip(size: IconSize): IconItem
    fun setLeftIconRounded(rounded: Boolean): IconItem

    fun setLeftIconUrl(iconUrl: String?): IconItem
    fun setLeftColorLabel(color: TPColor): IconItem

    fun setRightIcon(
        iconWithColor: IconWithColor,
        onClick: () -> Unit
    ): IconItem

    /**
     * Without an icon argument, the row shows EntypoIcon.CHEVRON_SMALL_RIGHT.
     */
    fun setRightIcon(
        icon: Icon = EntypoIcon.CHEVRON_SMALL_RIGHT,
        onClick: () -> Unit
    ): IconItem

    fun setBackgroundDrawable(drawable: Drawable): IconItem
    fun setBackgroundColor(color: TPColor): IconItem

    fun setFaviconBaseUrl(baseUrl: String): IconItem
    /**
     * scaleMax and offset set the sub-icon's size and position relative to the main left icon.
     */
    fun setLeftSubIconDrawable(drawable: Drawable, scaleMax: Float, offset: Int): IconItem
    fun setLeftSubIconUrl(iconUrl: String?, scaleMax: Float, offset: Int): IconItem
}
