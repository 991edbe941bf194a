/*
 * Lets the user choose the multi-photo thumbnail size in a CommonUpDownDialog, with 0 meaning
 * hidden, and stores the choice in TPConfig.multiPhotoSizePercent. Seek bar moves and zoom steps
 * both go through updateTo, which writes the value, saves only that key to shared preferences as a
 * string and runs afterLogic. resolveIndex re-derives the position from the stored value each time
 * and may grow the step list that the dialog shares.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.CommonUpDownDialog
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.saveIntValueAsString

class ShowMultiThumbnailSizeConfigDialogPresenter(
    private val context: Context,
) {
    fun show(afterLogic: () -> Unit) {
        val valueList = mutableListOf(0, 10, 12, 14, 15, 16, 18, 20, 22, 24, 25, 26, 28, 30, 32, 34, 35, 36, 38, 40, 42, 44, 45, 46, 48, 50)
        // Runs before show, so any unlisted stored value is already inserted into the list that
        // the dialog receives.
        val initialIndex = resolveIndex(valueList)

        CommonUpDownDialog(context).show(
            PublicResourceR.string.config_multi_photo_size,
            valueList,
            initialIndex,
            object : CommonUpDownDialog.Callback {
                override fun updateLegend(): String {
                    val value = TPConfig.multiPhotoSizePercent.value
                    // The legend shows twice the stored value, for example a stored 25 shows as
                    // "50%", while 0 shows the hide text.
                    return if (value == 0) {
                        context.getString(PublicResourceR.string.config_photo_size_hide)
                    } else {
                        "${value * 2}%"
                    }
                }

                override fun onSeekBarChanged(position: Int) {
                    updateTo(position)
                }

                override fun onZoomIn(): Int {
                    updateValue(true)
                    return resolveIndex(valueList)
                }

                override fun onZoomOut(): Int {
                    updateValue(false)
                    return resolveIndex(valueList)
                }

                private fun updateValue(zoomIn: Boolean) {
                    var index = resolveIndex(valueList)
                    if (zoomIn) {
                        index += 1
                    } else {
                        index -= 1
                    }
                    updateTo(index)
                }

                private fun updateTo(index: Int) {
                    // Clamped to the list bounds: zoom in at 50, the last of the base 26 entries,
                    // gives index 26, which becomes 25, so 50 is saved again.
                    val displayValue = valueList[index.coerceIn(0, valueList.size - 1)]
                    TPConfig.multiPhotoSizePercent.value = displayValue

                    val editor = PrefUtil.getSharedPreferences().edit()
                    TPConfig.multiPhotoSizePercent.saveIntValueAsString(editor)
                    editor.apply()

                    afterLogic.invoke()
                }
            }
        )
    }

    /**
     * For example, a stored 13 is missing, so it is added and the list is sorted, which places 13
     * at index 3 between 12 and 14.
     */
    private fun resolveIndex(valueList: MutableList<Int>): Int {
        val value = TPConfig.multiPhotoSizePercent.value
        val index = valueList.indexOf(value)
        // 未登録の場合は一旦リストに登録＆リストを整列させてインデックスを再取得
        if (index == -1) {
            valueList.add(value)
            valueList.sort()
            return valueList.indexOf(value)
        }
        return index
    }
}
