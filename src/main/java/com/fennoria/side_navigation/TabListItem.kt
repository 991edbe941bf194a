package com.fennoria.side_navigation

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fennoria.core.TabTitle
import com.fennoria.domain.TPColor
import com.fennoria.main.MainResourceIds
import com.fennoria.domain.Theme
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * One tab of the side menu's tab list: the tab's icon in its color, its title, its account (when
 * the tab is another account's), the auto update mark, and the bar on the left that marks the
 * current tab.
 */
class TabListItem(
    val index: Int,
    private val tabIcon: Drawable,
    var tabTitle: TabTitle,
    private val iconColor: TPColor,
    private val backgroundColor: TPColor,
    private val useAutoUpdate: Boolean,
) : Item<GroupieViewHolder>(index.toLong()) {

    private var leftColorLabelIndicatorEnabled = false

    override fun getLayout(): Int = MainResourceIds.layout.navigation_drawer_item

    /**
     * True when the mark changed, so the row needs drawing again.
     */
    fun setLeftColorLabelIndicatorEnable(enable: Boolean): Boolean {
        if (leftColorLabelIndicatorEnabled == enable) {
            return false
        }
        leftColorLabelIndicatorEnabled = enable
        return true
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val view = viewHolder.itemView
        view.setBackgroundColor(backgroundColor.value)

        view.findViewById<ImageView>(MainResourceIds.id.tabIcon)!!.setImageDrawable(tabIcon)

        val textView = view.findViewById<TextView>(MainResourceIds.id.textView)!!
        textView.text = tabTitle.title
        textView.setTextColor(Theme.currentTheme.systemTextColor.value)

        val alternativeTitle = view.findViewById<TextView>(MainResourceIds.id.alternativeTitle)!!
        val accountName = tabTitle.accountName
        if (accountName == null) {
            alternativeTitle.visibility = View.GONE
        } else {
            alternativeTitle.visibility = View.VISIBLE
            alternativeTitle.text = accountName
        }

        view.findViewById<View>(MainResourceIds.id.info_icon)!!.visibility =
            if (useAutoUpdate) View.VISIBLE else View.GONE

        val indicator = view.findViewById<View>(MainResourceIds.id.left_color_label_indicator)!!
        indicator.setBackgroundColor(iconColor.value)
        indicator.visibility = if (leftColorLabelIndicatorEnabled) View.VISIBLE else View.INVISIBLE
    }
}
