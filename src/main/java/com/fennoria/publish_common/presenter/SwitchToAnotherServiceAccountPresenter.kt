/*
 * Asks the user to confirm before the draft being written is moved to the compose screen of
 * another account on Bluesky, Mastodon or Misskey. Each method builds an alert dialog from the
 * activity's icon provider, whose message is formatted with the target service name. Confirming
 * starts the target compose activity for newAccount, with the draft fields attached as extras, and
 * then finishes the current activity. The dialog icon is loaded for currentAccount through
 * TPDialogUtil in the activity's lifecycleScope. The presenter keeps no state beyond its three
 * constructor values, so its methods can be called in any order and more than once.
 */
package com.fennoria.publish_common.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.publish_common.ComposeActivityBase
import com.fennoria.shared_core.util.TPDialogUtil

/**
 * currentAccount is used only for the dialog icon, and newAccount only for the account id of the
 * screen that is opened.
 */
class SwitchToAnotherServiceAccountPresenter(
    private val activity: ComposeActivityBase,
    private val currentAccount: TPAccount,
    private val newAccount: TPAccount
) {

    /**
     * Only the body text is carried over for Bluesky; no spoiler, sensitivity or visibility values
     * are passed.
     */
    fun switchToBlueskyAccount(bodyText: String) {
        val accountChangeDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        accountChangeDialogBuilder.setTitle(R.string.change_account)
        accountChangeDialogBuilder.setMessage(
            activity.getString(
                R.string.change_account_loss_some_info_notice,
                "Bluesky"
            )
        )
        accountChangeDialogBuilder.setPositiveButton(
            com.fennoria.common.R.string.common_ok
        ) {
            // 現在入力中の本文を、選択したアカウントのBluesky投稿Activityに渡す
            activity.startActivity(
                activity.activityProvider.createBlueskyPostComposeActivityIntent(
                    activity,
                    newAccount.accountIdWIN
                ).apply {
                    // The extra keys are plain string literals rather than shared constants, so
                    // any screen that reads them has to use exactly the same text.
                    putExtra("BODY", bodyText)
                }
            )
            // Finishing right after startActivity removes this compose screen, which leaves the
            // new account's screen as the one holding the draft.
            activity.finish()
        }
        accountChangeDialogBuilder.setNegativeButton(
            com.fennoria.common.R.string.common_cancel,
            null
        )
        // The dialog must be created before the icon call, because that call needs its
        // alertDialog.
        val accountChangeDialog = accountChangeDialogBuilder.create()
        // Because the icon is applied with a delay in activity.lifecycleScope, that work is tied
        // to the activity's lifecycle rather than to the dialog's.
        TPDialogUtil.setAccountIconWithDelay(
            accountChangeDialog.alertDialog,
            activity,
            activity.lifecycleScope,
            currentAccount.screenNameWIN,
            currentAccount.serviceType,
            currentAccount.accountIdWIN
        )
        accountChangeDialog.show()
    }

    /**
     * Besides the body, this carries the spoiler text and its enabled flag, the sensitive flag and
     * visibility; visibility may be null.
     */
    fun switchToMastodonAccount(
        bodyText: String,
        spoilerText: String,
        spoilerEnabled: Boolean,
        sensitive: Boolean,
        visibility: String?
    ) {
        val accountChangeDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        accountChangeDialogBuilder.setTitle(R.string.change_account)
        accountChangeDialogBuilder.setMessage(
            activity.getString(
                R.string.change_account_loss_some_info_notice,
                "Mastodon"
            )
        )
        accountChangeDialogBuilder.setPositiveButton(
            com.fennoria.common.R.string.common_ok
        ) {
            // 現在入力中の本文を、選択したアカウントのToot画面に渡す
            activity.startActivity(
                activity.activityProvider.createTootComposeActivityIntent(
                    activity,
                    newAccount.accountIdWIN
                ).apply {
                    putExtra("BODY", bodyText)
                    putExtra("SPOILER_TEXT", spoilerText)
                    putExtra("SPOILER_ENABLED", spoilerEnabled)
                    putExtra("SENSITIVE", sensitive)
                    // A null visibility is still put under the key, so the extra exists but holds
                    // null.
                    putExtra("VISIBILITY", visibility)
                }
            )
            activity.finish()
        }
        accountChangeDialogBuilder.setNegativeButton(
            com.fennoria.common.R.string.common_cancel,
            null
        )
        val accountChangeDialog = accountChangeDialogBuilder.create()
        TPDialogUtil.setAccountIconWithDelay(
            accountChangeDialog.alertDialog,
            activity,
            activity.lifecycleScope,
            currentAccount.screenNameWIN,
            currentAccount.serviceType,
            currentAccount.accountIdWIN
        )
        accountChangeDialog.show()
    }

    /**
     * This follows the Mastodon path with the same five extras, and differs only in the service
     * name shown and the intent factory used.
     */
    fun switchToMisskeyAccount(
        bodyText: String,
        spoilerText: String,
        spoilerEnabled: Boolean,
        sensitive: Boolean,
        visibility: String?
    ) {
        val accountChangeDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        accountChangeDialogBuilder.setTitle(R.string.change_account)
        accountChangeDialogBuilder.setMessage(
            activity.getString(
                R.string.change_account_loss_some_info_notice,
                "Misskey"
            )
        )
        accountChangeDialogBuilder.setPositiveButton(
            com.fennoria.common.R.string.common_ok
        ) {
            // 現在入力中の本文を、選択したアカウントのノート画面に渡す
            activity.startActivity(
                activity.activityProvider.createNoteComposeActivityIntent(
                    activity,
                    newAccount.accountIdWIN
                ).apply {
                    putExtra("BODY", bodyText)
                    putExtra("SPOILER_TEXT", spoilerText)
                    putExtra("SPOILER_ENABLED", spoilerEnabled)
                    putExtra("SENSITIVE", sensitive)
                    putExtra("VISIBILITY", visibility)
                }
            )
            activity.finish()
        }
        accountChangeDialogBuilder.setNegativeButton(
            com.fennoria.common.R.string.common_cancel,
            null
        )
        val accountChangeDialog = accountChangeDialogBuilder.create()
        TPDialogUtil.setAccountIconWithDelay(
            accountChangeDialog.alertDialog,
            activity,
            activity.lifecycleScope,
            currentAccount.screenNameWIN,
            currentAccount.serviceType,
            currentAccount.accountIdWIN
        )
        accountChangeDialog.show()
    }
}
