/*
 * Shows a dialog with a text legend and zoom in/out buttons. The dialog itself keeps no value:
 * each tap asks the callback to change its own state, then reads the legend back so the text
 * matches. The inflated layout must contain titleText and zoomControls.
 */
package com.fennoria.config.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.ZoomControls
import androidx.annotation.StringRes
import com.fennoria.config.R

@SuppressLint("InflateParams")
object CommonUpDownDialog {
    interface Callback {
        fun updateLegend(): String
        fun onZoomIn()
        fun onZoomOut()
    }

    fun show(
        activity: Activity,
        @StringRes titleStringId: Int,
        callback: Callback
    ) {
        val builder = AlertDialog.Builder(activity).apply {
            setTitle(titleStringId)

            val layoutInflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A null parent is passed because the dialog supplies the container; the InflateParams
            // suppression covers this call.
            val view = layoutInflater.inflate(R.layout.dialog_fontsize_setting, null)

            val titleLegend = view.findViewById<TextView>(R.id.titleText) as TextView
            // Fills the legend once before showing, so it is correct before any tap.
            titleLegend.text = callback.updateLegend()

            // 拡大・縮小
            (view.findViewById<ZoomControls>(R.id.zoomControls) as ZoomControls).let { zoomControls ->
                zoomControls.setOnZoomInClickListener {
                    callback.onZoomIn()
                    // Reads the legend after the change so the text shows the new value, not the
                    // old one.
                    titleLegend.text = callback.updateLegend()
                }

                zoomControls.setOnZoomOutClickListener {
                    callback.onZoomOut()
                    titleLegend.text = callback.updateLegend()
                }
            }

            setView(view)

            // OK has no listener and only closes the dialog. Each tap has already applied its
            // change, so closing undoes nothing.
            setPositiveButton(R.string.common_ok, null)
        }

        builder.create().show()
    }
}
