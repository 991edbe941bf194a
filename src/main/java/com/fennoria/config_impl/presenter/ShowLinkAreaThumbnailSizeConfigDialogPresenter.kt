/*
 * Lets the user choose the link-area thumbnail size percent in a CommonUpDownDialog, with 0
 * meaning hidden. Every seek bar move or zoom step writes TPConfig.linkThumbnailSizePercent,
 * stores only that key in shared preferences as a string through apply, and then runs afterLogic.
 * The step list is mutable and shared with the dialog, because resolveIndex may insert an unlisted
 * stored value into it.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.CommonUpDownDialog
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.saveIntValueAsString

class ShowLinkAreaThumbnailSizeConfigDialogPresenter(
    private val context: Context,
) {
    fun show(afterLogic: () -> Unit) {
        val valueList = mutableListOf(0, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100)
        // Runs before the dialog is built, so an unlisted stored value is already in valueList
        // when the dialog receives that list.
        val initialIndex = resolveIndex(valueList)

        CommonUpDownDialog(context).show(
            PublicResourceR.string.config_link_area_thumbnail_size,
            valueList,
            initialIndex,
            object : CommonUpDownDialog.Callback {
                override fun updateLegend(): String {
                    val value = TPConfig.linkThumbnailSizePercent.value
                    // 0 is the hidden setting, so it shows the hide text instead of "0%".
                    return if (value == 0) {
                        context.getString(PublicResourceR.string.config_photo_size_hide)
                    } else {
                        "${value}%"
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
                    // Clamped to the list bounds, so a zoom step beyond either end keeps the end
                    // value.
                    val displayValue = valueList[index.coerceIn(0, valueList.size - 1)]
                    TPConfig.linkThumbnailSizePercent.value = displayValue

                    val editor = PrefUtil.getSharedPreferences().edit()
                    TPConfig.linkThumbnailSizePercent.saveIntValueAsString(editor)
                    editor.apply()

                    afterLogic.invoke()
                }
            }
        )
    }

    /**
     * For example, a stored 62 is missing, so it is added and the list is sorted, which puts 62 at
     * index 6 between 60 and 65. Later lookups find it, so it is added only once.
     */
    private fun resolveIndex(valueList: MutableList<Int>): Int {
        val value = TPConfig.linkThumbnailSizePercent.value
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
