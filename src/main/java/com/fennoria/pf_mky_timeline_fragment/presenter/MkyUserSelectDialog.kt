/*
 * Shows a dialog listing users by instance-qualified screen name, with avatar and a per-user color
 * label, and runs a callback for the chosen user. After showing, the dialog is stored in
 * mCurrentDialog so that tapping an item can dismiss it.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import misskey4j.entity.User

class MkyUserSelectDialog(private val instanceName: InstanceName) {
    var mCurrentDialog: IconAlertDialog? = null

    private fun addUserMenuItem(builder: IconAlertDialogBuilder, user: User, onSelectedAction: (user: User)->Unit) {
        // Every user passed in must have an avatarUrl, since the !! throws while the menu is being
        // built otherwise.
        builder.addMenuWithLeftIcon(
            "@${user.toScreenNameWIN(instanceName)}",
            user.avatarUrl!!,
            TPConfig.useRoundedThumbnail.value,
            ColorLabel.getUserColor(instanceName, user.id)
        ) {
            onSelectedAction(user)
            // The callback runs before dismissal. Dismiss reaches whichever dialog show stored
            // last, which is this one unless show was called again.
            mCurrentDialog?.dismiss()
        }
    }

    fun show(context: Context?, users: List<User>, onSelectedAction: (user: User)->Unit) {
        context ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        users.forEach {
            addUserMenuItem(builder, it, onSelectedAction)
        }
        val dialog = builder.create()
        dialog.show()
        mCurrentDialog = dialog
    }
}
