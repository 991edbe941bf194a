/*
 * Adds a color label menu row to an icon dialog, showing the user's current label color on the
 * row, and opens the color label setting dialog when tapped.
 */
package com.fennoria.shared_core.util

import android.app.Activity
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.public_resource.R

fun IconAlertDialogBuilder.addColorLabelItem(activity: Activity?, mainUseCaseProvider: MainUseCaseProvider?, instanceName: InstanceName, user: UserWrap) {
    // Read once, when the row is built.
    val color = ColorLabel.getUserColor(instanceName, user.id)
    addMenu(MenuIcon(TPIcons.setColorLabel.withColor(color.or(ColorLabel.LABEL_COLOR_DEFAULT))), R.string.menu_set_color_label_dots) {
        // Without an activity or provider the row still appears, but tapping it does nothing.
        if (activity != null && mainUseCaseProvider != null) {
            mainUseCaseProvider.showColorLabelSettingDialog(activity, instanceName, user)
        }
    }.setLeftColorLabel(color)
}
