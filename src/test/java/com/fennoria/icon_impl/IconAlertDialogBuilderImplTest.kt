/*
 * Builds a two-row icon menu dialog on a plain Robolectric activity and clicks its rows through
 * views made by the list adapter. It checks that each row's action runs and that
 * setAutoCloseDialog decides whether the dialog then closes.
 */
package com.fennoria.icon_impl

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_impl.di.IconProviderImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IconAlertDialogBuilderImplTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Set by the menu actions, so it shows which row ran last.
     */
    private var picked = ""

    private fun showMenu(autoClose: Boolean): IconAlertDialog =
        IconProviderImpl().createIconAlertDialogBuilder(activity).run {
            addMenu("first") { picked = "first" }
            addMenu("second") { picked = "second" }
            setAutoCloseDialog(autoClose)
            show()
        }.also { shadowOf(Looper.getMainLooper()).idle() }

    private fun pickRow(dialog: IconAlertDialog, position: Int) {
        val listView = dialog.listView!!
        // The row view is made directly from the adapter rather than found on screen, and its
        // text1 view receives the click.
        val row = listView.adapter.getView(position, null, listView)
        row.findViewById<TextView>(android.R.id.text1)!!.performClick()
    }

    @Test
    fun pickingARowRunsItsActionAndClosesTheDialogUnlessAutoCloseIsOff() {
        val closing = showMenu(autoClose = true)
        pickRow(closing, 1)
        assertEquals("second", picked)
        assertFalse(closing.alertDialog.isShowing)

        val staying = showMenu(autoClose = false)
        pickRow(staying, 0)
        assertEquals("first", picked)
        assertTrue(staying.alertDialog.isShowing)
    }
}
