/*
 * Shows a dialog that lists accounts and passes the one picked to a callback. Each row shows the
 * avatar, an "@" screen name and the user's color label. show adds rows in list order, then
 * creates and shows the dialog and stores it in mCurrentDialog. A tapped row runs the callback and
 * then dismisses that stored dialog.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import mastodon4j.api.entity.Account

class MstUserSelectDialog(private val instanceName: InstanceName) {

    /**
     * Click handlers read this when a row is tapped, not when the row is built, so they dismiss
     * whichever dialog the latest show call stored.
     */
    private var mCurrentDialog: IconAlertDialog? = null

    private fun addUserMenuItem(
        builder: IconAlertDialogBuilder,
        account: Account,
        onSelectedAction: (account: Account) -> Unit
    ) {
        val s = "@" + account.toScreenNameWIN(instanceName)
        builder.addMenu(MenuIcon(account.avatar, TPConfig.useRoundedThumbnail.value), s) {
            onSelectedAction(account)
            mCurrentDialog?.dismiss()
        }
            .setLeftColorLabel(ColorLabel.getUserColor(instanceName, account.id))
    }

    fun show(
        context: Context?,
        users: List<Account>,
        onSelectedAction: (account: Account) -> Unit
    ) {
        // With a null context nothing is shown and mCurrentDialog keeps its previous value.
        context ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        for (account in users) {
            addUserMenuItem(builder, account, onSelectedAction)
        }
        val dialog = builder.create()
        dialog.show()
        mCurrentDialog = dialog
    }
}
