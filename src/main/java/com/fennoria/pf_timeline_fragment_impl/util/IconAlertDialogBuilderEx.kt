/*
 * Adds a "set color label" menu row to an icon dialog for a Mastodon account, a Misskey user or a
 * Twitter user. Each overload looks up the user's saved color by instance name and user id, tints
 * the menu icon from that color and ColorLabel.LABEL_COLOR_DEFAULT, and marks the row's left edge
 * with the saved color. Tapping the row opens the color label setting dialog only when activity
 * and mainUseCaseProvider are both non-null; otherwise the tap does nothing.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import android.app.Activity
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.pf_timeline_fragment_impl.R
import mastodon4j.api.entity.Account
import misskey4j.entity.User

fun IconAlertDialogBuilder.addColorLabelItem(activity: Activity?, mainUseCaseProvider: MainUseCaseProvider?, instanceName: InstanceName, user: Account) {
    val color = ColorLabel.getUserColor(instanceName, user.id)
    addMenu(R.string.menu_set_color_label_dots, TPIcons.setColorLabel.withColor(color.or(ColorLabel.LABEL_COLOR_DEFAULT))) {
        if (activity != null && mainUseCaseProvider != null) {
            mainUseCaseProvider.showColorLabelSettingDialog(activity, instanceName, user)
        }
    }.setLeftColorLabel(color)
}

fun IconAlertDialogBuilder.addColorLabelItem(activity: Activity?, mainUseCaseProvider: MainUseCaseProvider?, instanceName: InstanceName, user: User) {
    val color = ColorLabel.getUserColor(instanceName, user.id)
    addMenu(R.string.menu_set_color_label_dots, TPIcons.setColorLabel.withColor(color.or(ColorLabel.LABEL_COLOR_DEFAULT))) {
        if (activity != null && mainUseCaseProvider != null) {
            mainUseCaseProvider.showColorLabelSettingDialog(activity, instanceName, user)
        }
    }.setLeftColorLabel(color)
}

fun IconAlertDialogBuilder.addColorLabelItem(activity: Activity?, mainUseCaseProvider: MainUseCaseProvider?, user: twitter4j.User) {
    // Twitter users are stored under InstanceName.twitter with the numeric id as a string, so id
    // 12345 looks up "12345".
    val color = ColorLabel.getUserColor(InstanceName.twitter, user.id.toString())
    addMenu(R.string.menu_set_color_label_dots, TPIcons.setColorLabel.withColor(color.or(ColorLabel.LABEL_COLOR_DEFAULT))) {
        if (activity != null && mainUseCaseProvider != null) {
            mainUseCaseProvider.showColorLabelSettingDialog(activity, user)
        }
    }.setLeftColorLabel(color)
}
