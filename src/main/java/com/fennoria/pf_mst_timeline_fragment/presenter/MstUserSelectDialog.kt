/*
 * Shows a dialog that lists Mastodon accounts so the user can pick one. Each account becomes a
 * menu row showing its screen name on the given instance, its avatar and its user colour. Tapping
 * a row passes that account to the caller's callback and then closes the dialog. The row handlers
 * look up mCurrentDialog only when tapped, so they close the dialog that show assigned after
 * building the rows.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import mastodon4j.api.entity.Account

class MstUserSelectDialog(private val instanceName: InstanceName) {
    /**
     * Replaced on each show call, so a row from an older dialog would close the newest one.
     */
    var mCurrentDialog: IconAlertDialog? = null

    private fun addUserMenuItem(
        builder: IconAlertDialogBuilder,
        account: Account,
        onSelectedAction: (Account) -> Unit
    ) {
        builder.addMenuWithLeftIcon(
            "@${account.toScreenNameWIN(instanceName)}",
            account.avatar,
            TPConfig.useRoundedThumbnail.value,
            ColorLabel.getUserColor(instanceName, account.id)
        ) {
            onSelectedAction(account)
            // Runs after the callback; if no dialog has been stored, the safe call skips the
            // dismiss.
            mCurrentDialog?.dismiss()
        }
    }

    fun show(context: Context?, users: List<Account>, onSelectedAction: (Account) -> Unit) {
        // With no context, nothing is shown and mCurrentDialog keeps its old value.
        if (context == null) return
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        // Rows appear in list order; an empty list still shows a dialog with no rows.
        for (account in users) {
            addUserMenuItem(builder, account, onSelectedAction)
        }
        val currentDialog = builder.create()
        currentDialog.show()
        mCurrentDialog = currentDialog
    }
}
