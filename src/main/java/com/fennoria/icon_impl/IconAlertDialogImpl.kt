/*
 * Wraps a built MyAlertDialog together with the rows and adapter it was built from, so rows can
 * change while the dialog is shown. Each change edits the shared item and then redraws through the
 * adapter. An index outside the rows throws.
 */
package com.fennoria.icon_impl

import android.graphics.drawable.Drawable
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.fennoria.icon_api.IconAlertDialog
import jp.quasatro.ui.MyAlertDialog

/**
 * The dialog IconAlertDialogBuilderImpl made, with its menu rows, which can still change.
 */
internal class IconAlertDialogImpl(
    override val alertDialog: MyAlertDialog,
    private val items: List<IconItemImpl>,
    private val adapter: ArrayAdapter<IconItemImpl>?,
) : IconAlertDialog {

    override val window: Window?
        get() = alertDialog.window

    override val listView: ListView?
        get() = alertDialog.listView

    override fun show() {
        alertDialog.show()
    }

    override fun dismiss() {
        alertDialog.dismiss()
    }

    override fun getButton(whichButton: Int): Button = alertDialog.getButton(whichButton)

    /**
     * The drawable replaces whatever icon the row had, a URL icon included.
     */
    override fun changeMenuItemIcon(index: Int, drawable: Drawable?) {
        val item = items[index]
        // The URL is cleared first because the adapter uses a URL icon before a drawable.
        item.setLeftIconUrl(null)
        item.setDrawable(drawable)
        notifyDataSetChanged()
    }

    override fun changeMenuItemText(index: Int, text: CharSequence) {
        items[index].text = text
        notifyDataSetChanged()
    }

    override fun notifyDataSetChanged() {
        // A dialog built without rows has no adapter, so this call does nothing.
        adapter?.notifyDataSetChanged()
    }
}
