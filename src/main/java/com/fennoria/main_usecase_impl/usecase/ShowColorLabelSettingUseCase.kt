/*
 * Shows a dialog for choosing a colour label, or none, for one user on one instance, and saves the
 * choice. Each menu row is a colour box with its user count and a check icon if the user is
 * already in that box. Picking a row changes the ColorLabel mapping, saves it through
 * ColorLabelRepository and asks all tabs to refresh.
 */
package com.fennoria.main_usecase_impl.usecase

import android.text.SpannableStringBuilder
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.repository.ColorLabelRepository
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The user may be null, and then showColorLabelSetting does nothing.
 */
class ShowColorLabelSettingUseCase(
        private val tp: FennoRiaInterface,
        private val instanceName: InstanceName,
        private val user: UserWrap?
) {
    private val logger = tp.logger

    /**
     * Holds the last dialog shown so that a menu click can close it; it is only set after show().
     */
    private var mCurrentDialog: IconAlertDialog? = null

    private fun onColorLabelUserSelected(box: ColorBox?, user: UserWrap) {
        MyLog.dd("user[@${user.acct}]")

        // A null box means the "no colour" row, so the user's mapping is removed rather than
        // replaced.
        if (box == null) {
            // 背景を持たない
            ColorLabel.removeUserColor(instanceName, user.id)
        } else {
            // アカウントとの関連、背景色とも登録
            val boxId = box.colorBoxId
            ColorLabel.setUserColor(instanceName, user.id, boxId)
        }

        // Saves the in-memory ColorLabel change so that it persists.
        ColorLabelRepository(logger).saveUsers()

        // The refresh event is sent from a coroutine in tp's lifecycleScope, so it does not run
        // after that scope ends.
        tp.lifecycleScope.launch {
            tp.eventBus.sendUpdateAllTabsEvent()
        }
    }

    private fun safeCloseCurrentDialog() {
        mCurrentDialog?.dismiss()
    }

    private fun setCurrentDialog(dialog: IconAlertDialog) {
        mCurrentDialog = dialog
    }

    fun showColorLabelSetting() {
        val tp = tp

        // Without a user no dialog is built or shown.
        user ?: return

        val builder = tp.createIconAlertDialogBuilderFromIconProvider()

        builder.setTitle("@" + user.acct)

        // 背景を持たない
        builder.addMenu(
            MenuIcon(TPIcons.colorSampleIcon, TPColor.COLOR_TRANSPARENT),
            PublicResourceIds.string.no_color_label
        ) {
            onColorLabelUserSelected(null, user)
        }

        val sp = PrefUtil.getSharedPreferences()

        // 色について
        val boxes = ColorLabel.getAllOrderedColorBoxes()
        // Rows follow the box order given by getAllOrderedColorBoxes, after the "no colour" row.
        boxes.forEach { box ->
            val users = box.getUserSetOf(instanceName)
            // For example, a box named Red holding three users of this instance gets the label
            // "Red (3)", with the count part at 0.8 relative size.
            val labelText = SpannableStringBuilder().apply {
                append(box.getBoxName(tp, sp))

                // ついでにユーザ数も追記
                appendWith(" (${users.size})").relativeSize(0.8f)
            }
            // Membership is checked by user id within this instance's set only.
            val resId = if (users.contains(user.id)) {
                // すでにこの色に登録ずみ
                TPIcons.colorSampleIconChecked
            } else {
                // 登録されていない色
                TPIcons.colorSampleIcon
            }

            val item = if (users.isEmpty()) {
                // ダイアログは閉じない
                builder.addMenu(MenuIcon(resId, box.color), labelText) {
                    MyLog.dd("box[${box.colorBoxId}]")

                    onColorLabelUserSelected(box, user)
                }
            } else {
                // 選択後にダイアログを閉じる
                builder.addMenu(MenuIcon(resId, box.color), labelText) {
                    MyLog.dd("box[${box.colorBoxId}]")

                    onColorLabelUserSelected(box, user)
                    safeCloseCurrentDialog()
                }
            }
            // The row also shows the box colour as a strip on its left side.
            item.setLeftColorLabel(box.color)
        }

        val dialog = builder.create()
        dialog.show()

        // This is stored after show(); click handlers only read it when clicked, and by then it is
        // set.
        setCurrentDialog(dialog)
    }
}
