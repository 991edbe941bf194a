/*
 * Lets the user choose a font size from FontSize.fontSizeList in a CommonUpDownDialog. The seek
 * bar and the zoom buttons all end in updateFontSizeTo, which writes TPConfig.fontSizeList, saves
 * the whole TPConfig and calls onUpdate. No index is kept locally: every step re-derives the
 * position from the stored value through resolveIndex.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import com.fennoria.core.ui.CommonUpDownDialog
import com.fennoria.domain.FontSize
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

class ShowFontSizeSettingDialogPresenter(
    private val context: Context,
) {
    fun show(onUpdate: () -> Unit) {
        val fontSizeList = FontSize.fontSizeList.toList()
        val initialIndex = resolveIndex(fontSizeList)

        CommonUpDownDialog(context).show(
            PublicResourceR.string.config_font_size,
            fontSizeList.toList(),
            initialIndex,
            object : CommonUpDownDialog.Callback {
                override fun updateLegend(): String {
                    return "${TPConfig.fontSizeList}%"
                }

                override fun onSeekBarChanged(position: Int) {
                    updateFontSizeTo(position)
                }

                // Returns the index of the value now stored, so the dialog can move its seek bar
                // to match the button step.
                override fun onZoomIn(): Int {
                    updateFontSize(true)
                    return resolveIndex(fontSizeList)
                }

                override fun onZoomOut(): Int {
                    updateFontSize(false)
                    return resolveIndex(fontSizeList)
                }

                private fun updateFontSize(zoomIn: Boolean) {
                    var index = resolveIndex(fontSizeList)
                    if (zoomIn) {
                        index += 1
                    } else {
                        index -= 1
                    }
                    updateFontSizeTo(index)
                }

                private fun updateFontSizeTo(index: Int) {
                    // Clamps out-of-range steps: zoom out at index 0 gives -1, which becomes 0, so
                    // the first size is saved again.
                    val displayValue = fontSizeList[index.coerceIn(0, fontSizeList.size - 1)]
                    TPConfig.fontSizeList.value = displayValue
                    TPConfig(MyLogger("")).save()
                    onUpdate()
                }
            }
        )
    }

    /**
     * A stored size that is missing from the list falls back to the middle entry, for example
     * index 4 of 9 entries, never -1.
     */
    private fun resolveIndex(fontSizeList: List<Int>): Int {
        val index = fontSizeList.indexOf(TPConfig.fontSizeList.value)
        return if (index == -1) {
            fontSizeList.size / 2
        } else {
            index
        }
    }
}
