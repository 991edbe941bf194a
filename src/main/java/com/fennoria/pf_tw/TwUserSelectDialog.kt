/*
 * Builds a dialog that lists Twitter users, each row showing the profile image, name and screen
 * name, with a color label set by user id. Tapping a row passes that user to the callback and then
 * dismisses the dialog stored by the most recent show call.
 */
package com.fennoria.pf_tw

import android.content.Context
import com.fennoria.core_tw.getUrlByQualitySetting
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ProfileImage
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import twitter4j.User

class TwUserSelectDialog {
    /**
     * Set only after a dialog has been shown. Row taps dismiss whatever dialog is stored here, so
     * a later show call replaces the dialog that earlier rows would close.
     */
    internal var mCurrentDialog: IconAlertDialog? = null

    private fun addUserMenuItem(
        builder: IconAlertDialogBuilder,
        user: User,
        onSelectedAction: (User) -> Unit
    ) {
        val sn = user.name + " @" + user.screenName
        // A user with no image URL for the quality setting gets no row, so the dialog can list
        // fewer users than were passed in.
        val imageUrl = ProfileImage.getUrlByQualitySetting(user) ?: return
        builder
            .addMenu(MenuIcon(imageUrl, TPConfig.useRoundedThumbnail.value), sn) {
                // The callback runs before the dismiss.
                onSelectedAction(user)
                mCurrentDialog?.dismiss()
            }
            .setLeftColorLabel(ColorLabel.getUserColor(InstanceName.twitter, user.id.toString()))
    }

    fun show(context: Context?, users: List<User>, onSelectedAction: (User) -> Unit) {
        // With a null context nothing is shown and mCurrentDialog keeps its previous value.
        if (context == null) return
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        for (user in users) {
            addUserMenuItem(builder, user, onSelectedAction)
        }
        val dialog = builder.create()
        dialog.show()
        mCurrentDialog = dialog
    }
}
