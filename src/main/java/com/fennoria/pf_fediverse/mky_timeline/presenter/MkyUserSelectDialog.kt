/*
 * Shows an icon dialog with one entry per user, labeled with the user's screen name for the given
 * instance and a per-user color label. Choosing an entry runs the callback and then dismisses the
 * dialog. The object keeps the dialog it last showed so that entry handlers can dismiss it.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import misskey4j.entity.User

class MkyUserSelectDialog(private val instanceName: InstanceName) {

    private var mCurrentDialog: IconAlertDialog? = null

    private fun addUserMenuItem(
        builder: IconAlertDialogBuilder,
        user: User,
        onSelectedAction: Function1<User, Unit>
    ) {
        // Each user needs a non-null avatarUrl, because the !! assertion throws while the dialog
        // is being built.
        builder.addMenu(
            MenuIcon(user.avatarUrl!!, TPConfig.useRoundedThumbnail.value),
            "@" + user.toScreenNameWIN(instanceName)
        ) {
            onSelectedAction(user)
            mCurrentDialog?.dismiss()
        }.setLeftColorLabel(
            ColorLabel.getUserColor(instanceName, user.id)
        )
    }

    fun show(context: Context?, users: List<User>, onSelectedAction: (User) -> Unit) {
        context ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        users.forEach { user ->
            addUserMenuItem(builder, user, onSelectedAction)
        }
        val dialog = builder.create()
        dialog.show()
        // The dialog is stored only after show(), and each call replaces it, so any handler
        // dismisses whichever dialog this object showed last.
        mCurrentDialog = dialog
    }
}
