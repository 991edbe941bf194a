/*
 * Lets the user choose the thumbnail size of a post with one photo in a CommonUpDownDialog, with 0
 * meaning hidden, and stores it in TPConfig.singlePhotoSizePercent (saved as a string, as the
 * multi-photo size is). The one-photo counterpart of ShowMultiThumbnailSizeConfigDialogPresenter.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.ui.CommonUpDownDialog
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.saveIntValueAsString

class ShowSingleThumbnailSizeConfigDialogPresenter(
    private val context: Context,
) {
    fun show(afterLogic: () -> Unit) {
        // The list is mutable because resolveIndex may add a stored value that is not one of these
        // steps. For example, a stored 25 is inserted and sorted in at index 2, between 20 and 30.
        // The callbacks below share this one list, so the added value stays for as long as the
        // dialog is open.
        val valueList = mutableListOf(0, 20, 30, 40, 50, 60, 70, 80, 90, 100)
        // The dialog starts on the step that holds the stored size, so the seek bar opens where
        // the setting already is.
        val initialIndex = resolveIndex(valueList)

        CommonUpDownDialog(context).show(
            PublicResourceR.string.config_single_photo_size,
            valueList,
            initialIndex,
            object : CommonUpDownDialog.Callback {
                override fun updateLegend(): String {
                    // The legend is built from the stored config value, not from a seek bar
                    // position, so it always shows what updateTo last saved. A value of 0 shows
                    // the "hide" text and any other value shows a percent, for example "40%".
                    val value = TPConfig.singlePhotoSizePercent.value
                    return if (value == 0) {
                        context.getString(PublicResourceR.string.config_photo_size_hide)
                    } else {
                        "$value%"
                    }
                }

                override fun onSeekBarChanged(position: Int) {
                    updateTo(position)
                }

                // The next step is counted from the index of the current value. The returned index
                // is resolved again after updateTo has clamped it, so at 100, the last step, the
                // value stays at 100 and the same index comes back.
                override fun onZoomIn(): Int {
                    updateTo(resolveIndex(valueList) + 1)
                    return resolveIndex(valueList)
                }

                override fun onZoomOut(): Int {
                    updateTo(resolveIndex(valueList) - 1)
                    return resolveIndex(valueList)
                }

                private fun updateTo(index: Int) {
                    // coerceIn keeps zoom steps past either end inside the list. For example,
                    // onZoomOut at 0 asks for index -1, which becomes 0.
                    TPConfig.singlePhotoSizePercent.value = valueList[index.coerceIn(0, valueList.size - 1)]

                    // The value is written as a string through a shared-preferences editor.
                    // apply() writes asynchronously, and the in-memory value has already been
                    // changed above.
                    val editor = PrefUtil.getSharedPreferences().edit()
                    TPConfig.singlePhotoSizePercent.saveIntValueAsString(editor)
                    editor.apply()

                    // The caller's afterLogic runs after every change, whether it comes from the
                    // seek bar or a zoom step.
                    afterLogic.invoke()
                }
            }
        )
    }

    /**
     * Returns the position of the stored value in valueList. If the value is missing, it is added
     * and the list is re-sorted, so this call and later calls find it.
     */
    private fun resolveIndex(valueList: MutableList<Int>): Int {
        val value = TPConfig.singlePhotoSizePercent.value
        val index = valueList.indexOf(value)
        if (index == -1) {
            valueList.add(value)
            valueList.sort()
            return valueList.indexOf(value)
        }
        return index
    }
}
