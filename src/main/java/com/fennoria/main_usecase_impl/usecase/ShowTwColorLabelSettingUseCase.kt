/*
 * Builds a menu dialog that puts a user into one color box, or into none. Each choice updates
 * ColorLabel, saves through ColorLabelRepository and refreshes all tabs. The shown dialog is kept
 * in mCurrentDialog so that menu handlers can close it later. Boxes that already have members also
 * get a right icon, which opens the list of that box's users.
 */
package com.fennoria.main_usecase_impl.usecase

import android.text.SpannableStringBuilder
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.repository.ColorLabelRepository
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import twitter4j.User

class ShowTwColorLabelSettingUseCase(private val tp: FennoRiaInterface) {
    private val logger = tp.logger
    /**
     * Set only after show(), so safeCloseCurrentDialog acts on the most recently shown dialog, or
     * does nothing before any dialog is shown.
     */
    private var mCurrentDialog: IconAlertDialog? = null

    private fun onColorLabelUserSelected(ci: ColorBox?, user: User) {
        MyLog.dd("user[@${user.screenName}]")

        // A null box means the user chose the no-color entry.
        if (ci == null) {
            // 色を選択しなかった -> color label情報を除去
            ColorLabel.removeUserColor(InstanceName.twitter, user.id.toString())
        } else {
            // color label情報を更新
            val ccKey = ci.colorBoxId
            // The user is keyed by their numeric id as a string, not by screen name.
            ColorLabel.setUserColor(InstanceName.twitter, user.id.toString(), ccKey)
        }

        // Users are saved after every change, and the tabs are refreshed so the labels are drawn
        // again.
        val proc = ColorLabelRepository(logger)
        proc.saveUsers()
        tp.updateAllTabs()
    }

    private fun safeCloseCurrentDialog() {
        mCurrentDialog?.dismiss()
    }

    private fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentDialog = dialog
    }


    /**
     * 色設定ダイアログの表示
     */
    fun showColorLabelSetting(user: User?) {
        val tp = tp
        // A null user shows no dialog.
        user ?: return

        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + user.screenName)

        // 色なし
        builder.addMenu(
            MenuIcon(TPIcons.colorSampleIcon, TPColor.COLOR_TRANSPARENT),
            R.string.no_color_label
        ) {
            onColorLabelUserSelected(null, user)
        }

        // 各色
        val ccStringPref = PrefUtil.sharedPreferences
        for (ci in ColorLabel.getAllOrderedColorBoxes()) {
            // メニュー文字列
            val sb = SpannableStringBuilder()
            sb.append(ci.getBoxName(tp, ccStringPref))
            val members = ci.getUserSetOf(InstanceName.twitter)
            // For example, a box with three members reads "name (3)", with the count drawn at 80%
            // of the text size.
            sb.appendWith(" (${members.size})").relativeSize(0.8f)

            // アイコン
            val icon =
                if (members.contains(user.id.toString())) TPIcons.colorSampleIconChecked else TPIcons.colorSampleIcon
            // 色を追加
            val menuItem = if (members.isEmpty()) {
                builder.addMenu(MenuIcon(icon, ci.color), sb) {
                    MyLog.dd("ci[${ci.colorBoxId}]")
                    onColorLabelUserSelected(ci, user)
                }
            } else {
                builder.addMenu(MenuIcon(icon, ci.color), sb) {
                    MyLog.dd("ci[${ci.colorBoxId}]")
                    onColorLabelUserSelected(ci, user)
                    safeCloseCurrentDialog()
                }.setRightIcon(TPIcons.listIcon) {
                    // Opens the member list for this box by its id and display name, then closes
                    // the menu dialog.
                    LaunchTwMainActivityPresenter(tp)
                        .showColorLabelUsers(ci.colorBoxId, ci.getBoxName(tp, ccStringPref))
                    safeCloseCurrentDialog()
                }
            }
            // Every box item gets a color strip on its left, including empty boxes.
            menuItem.setLeftColorLabel(ci.color)
        }

        val dialog = builder.create()
        dialog.show()
        setCurrentDialog(dialog)
    }
}
