/*
 * Asks the user to confirm moving the current draft to a compose screen for another account on a
 * different service. Each of the three methods builds the same dialog: a warning that names the
 * target service and the current account's icon, loaded with a delay in the activity's
 * lifecycleScope. On OK, it starts that service's compose activity for newAccount with the draft
 * fields as intent extras, then finishes this activity. The Bluesky path forwards only the body
 * text. The Mastodon and Misskey paths also forward the content warning text and flag, the
 * sensitive flag and the visibility. Cancel keeps the current screen and draft as they are.
 */
package com.fennoria.compose.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.compose.ComposeActivityBase
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.TPDialogUtil

/**
 * currentAccount is used only for the dialog's icon, and newAccount only as the target of the
 * intent.
 */
class SwitchToAnotherServiceAccountPresenter(
    private val activity: ComposeActivityBase,
    private val currentAccount: TPAccount,
    private val newAccount: TPAccount,
) {
    /**
     * Only bodyText is forwarded here, which is why the message warns that some information will
     * be lost.
     */
    fun switchToBlueskyAccount(bodyText: String) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.change_account)
        // The service name is passed as the format argument of the warning string.
        val message = activity.getString(R.string.change_account_loss_some_info_notice, "Bluesky")
        builder.setMessage(message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            val intent = activity.activityProvider.createBlueskyPostComposeActivityIntent(activity, newAccount.accountIdWIN)
            intent.putExtra("BODY", bodyText)
            activity.startActivity(intent)
            // Finishing after startActivity makes the new compose screen replace this one, so Back
            // does not return to the old draft.
            activity.finish()
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        // create() is used instead of show() so the account icon can be set on the alertDialog
        // before it is displayed.
        val iconAlertDialog = builder.create()
        val alertDialog = iconAlertDialog.alertDialog
        // The icon shown belongs to the account being left, not to newAccount.
        TPDialogUtil.setAccountIconWithDelay(
            alertDialog,
            activity,
            activity.lifecycleScope,
            currentAccount.screenNameWIN,
            currentAccount.serviceType,
            currentAccount.accountIdWIN)
        iconAlertDialog.show()
    }

    /**
     * Same dialog as the Bluesky path, but the intent also carries content warning, sensitive and
     * visibility values.
     */
    fun switchToMastodonAccount(
        bodyText: String,
        spoilerText: String,
        enabledCW: Boolean,
        sensitive: Boolean,
        visibility: String?,
    ) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.change_account)
        val message = activity.getString(R.string.change_account_loss_some_info_notice, "Mastodon")
        builder.setMessage(message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            val intent = activity.activityProvider.createTootComposeActivityIntent(activity, newAccount.accountIdWIN)
            intent.putExtra("BODY", bodyText)
            intent.putExtra("SPOILER_TEXT", spoilerText)
            intent.putExtra("SPOILER_ENABLED", enabledCW)
            intent.putExtra("SENSITIVE", sensitive)
            // visibility may be null and is put into the intent as is.
            intent.putExtra("VISIBILITY", visibility)
            activity.startActivity(intent)
            activity.finish()
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        val iconAlertDialog = builder.create()
        val alertDialog = iconAlertDialog.alertDialog
        TPDialogUtil.setAccountIconWithDelay(
            alertDialog,
            activity,
            activity.lifecycleScope,
            currentAccount.screenNameWIN,
            currentAccount.serviceType,
            currentAccount.accountIdWIN)
        iconAlertDialog.show()
    }

    /**
     * Differs from the Mastodon path only in the intent factory and the service name; it uses the
     * same extra keys and values.
     */
    fun switchToMisskeyAccount(
        bodyText: String,
        spoilerText: String,
        enabledCW: Boolean,
        sensitive: Boolean,
        visibility: String?,
    ) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.change_account)
        val message = activity.getString(R.string.change_account_loss_some_info_notice, "Misskey")
        builder.setMessage(message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            val intent = activity.activityProvider.createNoteComposeActivityIntent(activity, newAccount.accountIdWIN)
            intent.putExtra("BODY", bodyText)
            intent.putExtra("SPOILER_TEXT", spoilerText)
            intent.putExtra("SPOILER_ENABLED", enabledCW)
            intent.putExtra("SENSITIVE", sensitive)
            intent.putExtra("VISIBILITY", visibility)
            activity.startActivity(intent)
            activity.finish()
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        val iconAlertDialog = builder.create()
        val alertDialog = iconAlertDialog.alertDialog
        TPDialogUtil.setAccountIconWithDelay(
            alertDialog,
            activity,
            activity.lifecycleScope,
            currentAccount.screenNameWIN,
            currentAccount.serviceType,
            currentAccount.accountIdWIN)
        iconAlertDialog.show()
    }
}
