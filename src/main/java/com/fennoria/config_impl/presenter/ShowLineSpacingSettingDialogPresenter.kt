/*
 * Lets the user choose the text line spacing percent in a CommonUpDownDialog and stores it in
 * TPConfig.lineSpacing. In this setting 0 stands for the theme default and sits between 95 and 105
 * in the step list. Seek bar moves and zoom steps both go through updateLineSpacingTo, which saves
 * the whole TPConfig and calls onUpdate. The current index is always re-read from the stored
 * value. getSummary lives in the companion, so it needs no presenter instance.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import com.fennoria.core.ui.CommonUpDownDialog
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger

class ShowLineSpacingSettingDialogPresenter(
    private val context: Context,
) {
    fun show(onUpdate: () -> Unit) {
        // Text line spacing; 0 means the theme default
        val lineSpacingList = intArrayOf(80, 85, 90, 95, 0, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150)
        val fontList = lineSpacingList.toList()
        val initialIndex = resolveIndex(lineSpacingList)

        CommonUpDownDialog(context).show(
            PublicResourceR.string.config_line_spacing,
            fontList,
            initialIndex,
            object : CommonUpDownDialog.Callback {
                override fun updateLegend(): String {
                    return getSummary(context)
                }

                override fun onSeekBarChanged(position: Int) {
                    updateLineSpacingTo(position)
                }

                override fun onZoomIn(): Int {
                    updateLineSpacing(true)
                    return resolveIndex(lineSpacingList)
                }

                override fun onZoomOut(): Int {
                    updateLineSpacing(false)
                    return resolveIndex(lineSpacingList)
                }

                private fun updateLineSpacing(zoomIn: Boolean) {
                    var index = resolveIndex(lineSpacingList)
                    if (zoomIn) {
                        index += 1
                    } else {
                        index -= 1
                    }
                    updateLineSpacingTo(index)
                }

                private fun updateLineSpacingTo(index: Int) {
                    // Clamps the index to 0..14, so stepping past 150 or below 80 saves the end
                    // value again.
                    val displayValue = lineSpacingList[index.coerceIn(0, lineSpacingList.size - 1)]
                    TPConfig.lineSpacing.value = displayValue
                    TPConfig(MyLogger("")).save()
                    onUpdate()
                }
            }
        )
    }

    /**
     * An unlisted stored value falls back to the position of 0, which is index 4, meaning the
     * theme default.
     */
    private fun resolveIndex(fontSizeList: IntArray): Int {
        val index = fontSizeList.indexOf(TPConfig.lineSpacing.value)
        return if (index == -1) {
            fontSizeList.indexOf(0)
        } else {
            index
        }
    }

    companion object {
        fun getSummary(context: Context): String {
            // 0 shows the theme default text, and any other value shows as a percent, for example
            // 110 gives "110%".
            return if (TPConfig.lineSpacing.value == 0) {
                context.getString(PublicResourceR.string.theme_default)
            } else {
                TPConfig.lineSpacing.value.toString() + "%"
            }
        }
    }
}
