/*
 * Looks up, per BottomToolbarFunction, an icon from TPIcons and a string resource, then writes
 * them into the button views: setButtonImage tints and renders the icon, setButtonDescription sets
 * contentDescription, and setSubIconSize gives the sub icon view a fixed square size. Both lookups
 * are when expressions with no else branch, so they must cover every enum value, and a new
 * BottomToolbarFunction fails to compile until it gets a case in each. The object keeps no state,
 * so its calls can come in any order.
 */
package com.fennoria.config_api

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import jp.quasatro.util.TkUtil

/**
 * The icon and the accessibility description of each bottom toolbar function, put on the
 * toolbar's buttons.
 */
object BottomToolbarUtil {

    /**
     * Size in dip handed to IconSize for the main button icon; it is more than twice
     * SUB_ICON_SIZE_DIP, so the sub icon is the smaller of the two.
     */
    private const val BUTTON_ICON_SIZE_DIP = 32
    /**
     * Side of the square sub icon view in dip; setSubIconSize passes it through TkUtil.dipToPixel
     * before using it as width and height.
     */
    private const val SUB_ICON_SIZE_DIP = 14

    /**
     * Public and untinted: setButtonImage applies the color afterwards with withColor.
     */
    fun getIconByFunction(function: BottomToolbarFunction): IconWithColor {
        return when (function) {
            BottomToolbarFunction.NEW_TWEET -> TPIcons.newTweet
            BottomToolbarFunction.SEARCH -> TPIcons.search
            BottomToolbarFunction.HOME -> TPIcons.homeTab
            BottomToolbarFunction.REPLY -> TPIcons.replyTab
            BottomToolbarFunction.RELOAD -> TPIcons.reload
            BottomToolbarFunction.NONE -> TPIcons.none
            BottomToolbarFunction.LISTS -> TPIcons.listsConfig
            BottomToolbarFunction.SCROLL_TO_TOP -> TPIcons.scrollToTop
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> TPIcons.scrollToBottom
            BottomToolbarFunction.IMAGE_ONLY -> TPIcons.picture
            BottomToolbarFunction.TREND -> TPIcons.trend
            BottomToolbarFunction.MESSAGE -> TPIcons.dm
            // The three tab-jump functions share one icon; only getDescriptionResId gives each its
            // own string.
            BottomToolbarFunction.JUMP_TO_TAB1,
            BottomToolbarFunction.JUMP_TO_TAB2,
            BottomToolbarFunction.JUMP_TO_TAB3,
            -> TPIcons.shareWithBrowser
            BottomToolbarFunction.NOTIFICATION -> TPIcons.notification
        }
    }

    private fun getDescriptionResId(function: BottomToolbarFunction): Int {
        return when (function) {
            BottomToolbarFunction.NEW_TWEET -> R.string.menu_new
            BottomToolbarFunction.SEARCH -> R.string.menu_search
            BottomToolbarFunction.HOME -> R.string.menu_home
            BottomToolbarFunction.REPLY -> R.string.reply_button
            BottomToolbarFunction.RELOAD -> R.string.menu_refresh
            // NONE still maps to a string, so even a hidden button gets a contentDescription.
            BottomToolbarFunction.NONE -> R.string.menu_hidden_button
            BottomToolbarFunction.LISTS -> R.string.pane_name_lists
            BottomToolbarFunction.SCROLL_TO_TOP -> R.string.menu_scroll_to_top
            BottomToolbarFunction.SCROLL_TO_BOTTOM -> R.string.menu_scroll_to_bottom
            BottomToolbarFunction.IMAGE_ONLY -> R.string.menu_show_image_only
            BottomToolbarFunction.TREND -> R.string.pane_name_trend
            BottomToolbarFunction.MESSAGE -> R.string.pane_name_dm
            BottomToolbarFunction.JUMP_TO_TAB1 -> R.string.jump_to_other_tab1
            BottomToolbarFunction.JUMP_TO_TAB2 -> R.string.jump_to_other_tab2
            BottomToolbarFunction.JUMP_TO_TAB3 -> R.string.jump_to_other_tab3
            BottomToolbarFunction.NOTIFICATION -> R.string.pane_name_notifications
        }
    }

    /**
     * The function's icon in the button's color.
     */
    fun setButtonImage(context: Context, function: BottomToolbarFunction, imageView: ImageView, color: TPColor) {
        val icon = getIconByFunction(function).withColor(color)
        imageView.setImageDrawable(icon.toDrawable(context, IconSize(BUTTON_ICON_SIZE_DIP)))
    }

    /**
     * The text is resolved from the context's resources, so it follows that context's locale.
     */
    fun setButtonDescription(context: Context, function: BottomToolbarFunction, view: View) {
        view.contentDescription = context.getString(getDescriptionResId(function))
    }

    /**
     * The jump target's icon on the button itself (the function's own icon is the small sub icon);
     * none without a target.
     */
    fun setSubIcon(context: Context, button: ImageButton, drawable: Drawable?) {
        // A null drawable clears the button's image.
        button.setImageDrawable(drawable)
    }

    fun setSubIconSize(context: Context, subIconImageView: ImageView) {
        val size = TkUtil.dipToPixel(context, SUB_ICON_SIZE_DIP)
        // Assumes the view already has layout params, as it does once placed in a parent; null
        // here throws NullPointerException.
        val layoutParams = subIconImageView.layoutParams
        layoutParams.width = size
        layoutParams.height = size
        // Assigning the params back, not just changing their fields, is what makes the view
        // request a new layout with the new size.
        subIconImageView.layoutParams = layoutParams
    }
}
