/*
 * Holds the display state of one icon list item: text, a left icon by URL or drawable with an
 * optional sub icon, color label and size, an optional clickable right icon, and a background.
 * Each setter stores its value and returns the same instance, so calls chain on one item. One
 * constructor takes an icon id and leaves the drawable null; the other takes a drawable and sets
 * the id to 0.
 */
package com.fennoria.icon_impl

import android.graphics.drawable.Drawable
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconItem
import com.atermenji.android.iconicdroid.icon.Icon

internal class IconItemImpl : IconItem {
    override val iconId: Int
    var text: CharSequence
    var leftColorLabel: TPColor = ColorLabel.LABEL_COLOR_NONE
    var leftIconUrl: String? = null
    var leftSubIconUrl: String? = null
    var leftSubIconDrawable: Drawable? = null
    /**
     * Only the sub icon setters change this and leftSubIconOffset, always together with the sub
     * icon.
     */
    var leftSubIconRate = 0.4f
    var leftSubIconOffset = 0
    var faviconLoadBaseUrl: String? = null
    var leftIconRounded = false
    override var leftIconSizeDip: IconSize = IconSize.DEFAULT_DIP
    var rightIcon: IconWithColor? = null
    var rightIconClickAction: (() -> Unit)? = null
    var clickAction: (() -> Unit)? = null
    var backgroundDrawable: Drawable? = null
    var backgroundColor: TPColor? = null
    override var iconDrawable: Drawable? = null

    constructor(text: CharSequence, iconId: Int): super() {
        this.iconId = iconId
        this.text = text
        this.iconDrawable = null
    }

    constructor(text: CharSequence, iconDrawable: Drawable?): super() {
        this.iconId = 0
        this.text = text
        this.iconDrawable = iconDrawable
    }

    override fun setFaviconBaseUrl(url: String): IconItemImpl {
        this.faviconLoadBaseUrl = url
        return this
    }

    override fun setLeftColorLabel(color: TPColor) = apply { leftColorLabel = color }

    override fun setLeftIconUrl(iconUrl: String?): IconItemImpl {
        this.leftIconUrl = iconUrl
        return this
    }

    override fun setLeftIconRounded(leftIconRounded: Boolean): IconItemImpl {
        this.leftIconRounded = leftIconRounded
        return this
    }

    override fun setLeftIconSizeDip(sizeDip: IconSize): IconItemImpl {
        leftIconSizeDip = sizeDip
        return this
    }

    /**
     * scaleMax replaces the 0.4 default rate; a previously set leftSubIconDrawable is not cleared,
     * so both may be present.
     */
    override fun setLeftSubIconUrl(iconUrl: String?, scaleMax: Float, offset: Int): IconItemImpl {
        this.leftSubIconUrl = iconUrl
        this.leftSubIconRate = scaleMax
        this.leftSubIconOffset = offset
        return this
    }

    /**
     * Mirrors setLeftSubIconUrl with a drawable; leftSubIconUrl keeps its value.
     */
    override fun setLeftSubIconDrawable(drawable: Drawable, scaleMax: Float, offset: Int): IconItemImpl {
        this.leftSubIconDrawable = drawable
        this.leftSubIconRate = scaleMax
        this.leftSubIconOffset = offset
        return this
    }

    override fun setBackgroundDrawable(drawable: Drawable): IconItemImpl {
        this.backgroundDrawable = drawable
        return this
    }

    override fun setBackgroundColor(color: TPColor): IconItemImpl {
        this.backgroundColor = color
        return this
    }

    /**
     * The color is read from Theme.currentTheme at call time, so a later theme change does not
     * recolor an item already set up.
     */
    override fun setRightIcon(
        icon: Icon,
        onClick: () -> Unit,
    ): IconItem {
        val iconWithColor = IconWithColor(
            icon = icon,
            color = Theme.currentTheme.mySelectDialogItemRightIconColor,
        )
        return setRightIcon(iconWithColor, onClick)
    }

    /**
     * Returns the IconItem type, so further chained calls only reach interface members.
     */
    override fun setRightIcon(
        iconWithColor: IconWithColor,
        onClick: () -> Unit,
    ): IconItem {
        this.rightIconClickAction = onClick
        this.rightIcon = iconWithColor
        return this
    }

    /**
     * Not part of IconItem, so only reachable through this type; null clears the drawable.
     */
    fun setDrawable(drawable: Drawable?): IconItemImpl {
        this.iconDrawable = drawable
        return this
    }

    /**
     * The item converts to a string as its text.
     */
    override fun toString() = text.toString()
}
