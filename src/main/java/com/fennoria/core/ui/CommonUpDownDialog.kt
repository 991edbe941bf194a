/*
 * Shows a dialog for choosing one step out of a list, using a seek bar plus zoom-in and zoom-out
 * buttons. The dialog is titled with titleResId and built on the dialog_fontsize_setting layout.
 * Every change, whether from dragging or from the buttons, goes to the Callback, and the legend
 * text is then refreshed from callback.updateLegend(). The caller owns the state: onZoomIn and
 * onZoomOut return the new index, and that index is pushed back into the seek bar.
 */
package com.fennoria.core.ui

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.fennoria.common.R as CommonResources
import com.fennoria.core.R as CoreResources

class CommonUpDownDialog(private val context: Context) {

    interface Callback {
        fun updateLegend(): String
        fun onSeekBarChanged(progress: Int)
        fun onZoomIn(): Int
        fun onZoomOut(): Int
    }

    fun show(titleResId: Int, variations: List<Int>, current: Int, callback: Callback) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(titleResId)

        // 本体
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(CoreResources.layout.dialog_fontsize_setting, null)

        // タイトル部分
        val textView = layout.findViewById<android.view.View>(CoreResources.id.titleText) as TextView
        textView.text = callback.updateLegend()

        // シークバー
        val seekBar = layout.findViewById<android.view.View>(CoreResources.id.seekBar) as SeekBar
        // The seek bar has one step per entry in variations, indexes 0 to size-1. An empty list
        // makes coerceIn below throw, because its upper bound would be -1.
        seekBar.max = variations.size - 1
        seekBar.progress = current.coerceIn(0, variations.size - 1)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(p: SeekBar) {}
            override fun onStopTrackingTouch(p: SeekBar) {}
            override fun onProgressChanged(p: SeekBar, progress: Int, fromUser: Boolean) {
                callback.onSeekBarChanged(progress)

                // インジケータを更新
                textView.text = callback.updateLegend()
            }
        })

        // 縮小・拡大ボタン
        (layout.findViewById<android.view.View>(CoreResources.id.zoomInButton) as Button).setOnClickListener {
            val progress = callback.onZoomIn()
            // Setting progress to a different value fires onProgressChanged, so onSeekBarChanged
            // is called again with this same index.
            seekBar.progress = progress

            textView.text = callback.updateLegend()
        }
        (layout.findViewById<android.view.View>(CoreResources.id.zoomOutButton) as Button).setOnClickListener {
            val progress = callback.onZoomOut()
            seekBar.progress = progress

            textView.text = callback.updateLegend()
        }

        builder.setView(layout)

        // OKボタン
        builder.setPositiveButton(CommonResources.string.common_ok, null)

        builder.create().show()
    }
}
