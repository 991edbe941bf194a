/*
 * Drives a chain of dialogs for configuring colour labels: a top-level list of every label, a
 * per-label submenu, and from there a rename dialog, a colour-choice menu and a colour picker. The
 * top-level dialog is kept in mCurrentColorLabelDialog so that later edits can refresh the icon or
 * text of its row by index, while reordering dismisses and rebuilds it. Colour edits are written
 * through ColorInfo into shared preferences, and LabelColor.load(context, true) is called before
 * the row icon is rebuilt from colorInfo.color. If showColorLabelConfigMenu has not run, the field
 * is null and the safe calls skip the refresh.
 */
package com.fennoria.config.presenter

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.R
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.LabelColor.ColorInfo
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.IconProvider
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.TkConfig
import yuku.ambilwarna.AmbilWarnaDialog

class ColorLabelConfigPresenter(
    private val mContext: Context,
    private val iconProvider: IconProvider
) {

    /**
     * In debug mode the colorId is prefixed in brackets, so colorId 3 named Red becomes "[3]Red".
     * Otherwise the name is returned unchanged.
     */
    private fun getColorNameWithIndex(
        info: ColorInfo,
        context: Context,
        preferences: SharedPreferences?
    ): String? {
        val name = info.getColorName(context, preferences)
        return if (TkConfig.debugMode.value) "[${info.colorId}]$name" else name
    }

    /**
     * Holds the top-level list dialog from the last showColorLabelConfigMenu call. Child dialogs
     * refresh the row at their index, so row order must match the order of
     * LabelColor.allColorInfo.
     */
    private var mCurrentColorLabelDialog: IconAlertDialog? = null

    // (2)個別の色の設定値を変更する(このメニューからさらに、色の設定値を選択する)
    private fun showColorCustomizeMenu(index: Int) {
        val colors = LabelColor.allColorInfo
        val colorInfo = colors[index]
        val context = mContext
        val preferences = PrefUtil.getSharedPreferences(context)
        val colorName = colorInfo.getColorName(context, preferences)
        val builder = iconProvider.createIconAlertDialogBuilder(context)
        builder.setTitle(context.getString(R.string.change_color) + " [" + colorName + "]")
        // The picker entry is tinted with the label's current colour, and the reset entry with its
        // default colour.
        builder.addMenu(
            R.string.other_color_with_color_picker,
            TPIcons.colorPickerIcon,
            colorInfo.color
        ) { showColorPicker(colorInfo, index) }
        builder.addMenu(
            R.string.default_color,
            TPIcons.reset.icon,
            colorInfo.defaultColor
        ) {
            // The custom colour is removed and colours are reloaded before colorInfo.color is read
            // for the new row icon.
            colorInfo.removeCustomColor(preferences)
            LabelColor.load(context, true)
            mCurrentColorLabelDialog?.changeMenuItemIcon(
                index,
                IconWithColor(TPIcons.colorSampleIcon, colorInfo.color).toDrawable(context)
            )
        }
        // Adds one entry per label as a preset. Choosing label 2's entry copies label 2's default
        // colour into the custom colour of the label at index.
        for (colorInfo1 in colors) {
            builder.addMenu(
                context.getString(colorInfo1.defaultLabelNameId),
                TPIcons.colorSampleIcon,
                colorInfo1.defaultColor
            ) {
                val c = colorInfo1.defaultColor
                colorInfo.setCustomColor(preferences, c)
                LabelColor.load(context, true)
                mCurrentColorLabelDialog?.changeMenuItemIcon(
                    index,
                    IconWithColor(TPIcons.colorSampleIcon, colorInfo.color).toDrawable(context)
                )
            }
        }
        builder.create().show()
    }

    private fun showColorNameSettingDialog(index: Int) {
        val context = mContext
        // Without preferences nothing is shown.
        val preferences = PrefUtil.getSharedPreferences(context) ?: return
        val ci = LabelColor.allColorInfo[index]
        val currentName = ci.getColorNameOrDefault(preferences, "")

        val editText = EditText(context)
        // The hint shows the default label name whenever the field is blank.
        editText.hint = context.getString(ci.defaultLabelNameId)
        editText.setText(currentName)

        val builder = MyAlertDialog.Builder(context)
        builder.setTitle(context.getString(ci.defaultLabelNameId))
        builder.setIcon(IconWithColor(TPIcons.colorSampleIcon, ci.color).toDrawable(context))
        builder.setView(editText)
        // Both buttons get null listeners. The positive button's own handler is attached after
        // show() and dismisses the dialog itself.
        builder.setPositiveButton(R.string.common_ok, null as DialogInterface.OnClickListener?)
        builder.setNegativeButton(R.string.common_cancel, null as DialogInterface.OnClickListener?)
        val dialog = builder.create()
        // Forces the soft keyboard to appear once the text field gains focus.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val newName = editText.text.toString()
            // Whatever text was typed is stored as the custom name, and the top-level row text is
            // then recomputed with the debug prefix rule.
            ci.setCustomColorName(preferences, newName)
            mCurrentColorLabelDialog?.changeMenuItemText(
                index, getColorNameWithIndex(
                    ci, context, preferences
                )!!
            )
            dialog.dismiss()
        }
    }

    private fun showColorPicker(ci: ColorInfo, index: Int) {
        val context = mContext
        // The picker starts from the label's current colour as an int. Cancel leaves the settings
        // unchanged.
        AmbilWarnaDialog(context, ci.color.value, object : AmbilWarnaDialog.OnAmbilWarnaListener {
            override fun onCancel(dialog: AmbilWarnaDialog) {}
            override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                // Preferences are fetched only when OK is pressed.
                val preferences = PrefUtil.getSharedPreferences(context)
                ci.setCustomColor(preferences, TPColor(color))
                LabelColor.load(context, true)
                mCurrentColorLabelDialog?.changeMenuItemIcon(
                    index,
                    IconWithColor(TPIcons.colorSampleIcon, ci.color).toDrawable(context)
                )
            }
        }).show()
    }

    // (3)個別のサブメニュー
    fun showSubMenu(index: Int) {
        val colors = LabelColor.allColorInfo
        val colorInfo = colors[index]
        val context = mContext
        val colorName = colorInfo.getColorName(context, PrefUtil.getSharedPreferences(context))
        val builder = iconProvider.createIconAlertDialogBuilder(context)
        // The title shows the name and the number of users, for example "Red(4)".
        builder.setTitle(colorName + "(" + colorInfo.users.size + ")")
        builder.setIcon(IconWithColor(TPIcons.colorSampleIcon, colorInfo.color).toDrawable(context))
        builder.addMenu(
            R.string.config_color_label,
            TPIcons.editColorLabel
        ) { showColorNameSettingDialog(index) }
        builder.addMenu(
            R.string.change_color,
            TPIcons.colorSampleIcon,
            colorInfo.color
        ) { showColorCustomizeMenu(index) }
        // The first label can only move down, the last can only move up, and any label in between
        // gets both options.
        if (index == 0) {
            // 一番上なので上へ移動は不可
            builder.addMenu(R.string.menu_move_down, TPIcons.moveToDown) { swap(index, index + 1) }
        } else if (index == colors.size - 1) {
            // 一番下なので下へ移動は不可
            builder.addMenu(R.string.menu_move_up, TPIcons.moveToUp) { swap(index, index - 1) }
        } else {
            // 上下入れ替えメニュー
            builder.addMenu(R.string.menu_move_up, TPIcons.moveToUp) { swap(index, index - 1) }
            builder.addMenu(R.string.menu_move_down, TPIcons.moveToDown) { swap(index, index + 1) }
        }
        builder.create().show()
    }

    /**
     * After the two labels are swapped, the old top-level dialog is dismissed and a new one is
     * built, so its rows and indices follow the new order.
     */
    private fun swap(index: Int, swapTarget: Int) {
        LabelColor.swap(mContext, index, swapTarget)
        if (mCurrentColorLabelDialog != null) {
            mCurrentColorLabelDialog!!.dismiss()
        }
        showColorLabelConfigMenu()
    }

    // (1)色についてのメニュー
    fun showColorLabelConfigMenu() {
        val context = mContext
        val builder = iconProvider.createIconAlertDialogBuilder(context)
        val preferences = PrefUtil.getSharedPreferences(context)
        builder.setTitle(R.string.config_color_label)
        builder.setAutoCloseDialog(false) // ユーザが終了ボタンを押すまで閉じない

        // add menu
        val colors = LabelColor.allColorInfo
        var index = 0
        for (colorInfo in colors) {
            // curIndex is a fresh val for each row, so each click handler opens the submenu for
            // its own row rather than the final value of index.
            val curIndex = index
            // If any name is null, the method returns without showing the menu and leaves
            // mCurrentColorLabelDialog as it was.
            val name = getColorNameWithIndex(colorInfo, context, preferences) ?: return
            builder.addMenu(
                name,
                TPIcons.colorSampleIcon,
                colorInfo.color
            ) { showSubMenu(curIndex) }
            index++
        }
        // finish button
        builder.setPositiveButton(R.string.common_ok, null)
        val dialog = builder.create()
        dialog.show()
        // The field is set after show(), so dialogs opened from this menu refresh this instance.
        mCurrentColorLabelDialog = dialog
    }
}
