package com.fennoria.icon_api

import android.graphics.drawable.Drawable
import android.view.Window
import android.widget.Button
import android.widget.ListView
import jp.quasatro.ui.MyAlertDialog

/**
 * A dialog built by IconAlertDialogBuilder. Its menu rows can be changed while it is shown.
 */
interface IconAlertDialog {

    val alertDialog: MyAlertDialog

    val window: Window?

    val listView: ListView?

    fun show()

    fun dismiss()

    fun getButton(whichButton: Int): Button

    /**
     * Replaces the left icon of the menu row at index.
     */
    fun changeMenuItemIcon(index: Int, drawable: Drawable?)

    fun changeMenuItemText(index: Int, text: CharSequence)

    /**
     * Redraws the menu rows after their items changed.
     */
    fun notifyDataSetChanged()
}
