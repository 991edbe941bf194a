/*
 * Shows a dialog with a single-line text field for editing an account's alias, built through
 * TPDialogUtil with the account colour and icon. The value is written through the Koin-injected
 * AccountRepository, and an empty entry is saved as null. onSuccess runs only when the repository
 * reports success. Otherwise a toast says the account was not found.
 */
package com.fennoria.main_usecase_impl

import android.content.DialogInterface
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.AlertDialogBuilderWrapper
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowChangeAccountAliasDialogPresenter(
    private val activity: ComponentActivity,
) : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, which happens in saveAccountAlias.
     */
    private val accountRepository: AccountRepository by inject()
    private val logger = MyLogger("")

    /**
     * アカウントエイリアス変更ダイアログの表示
     */
    fun show(account: TPAccount, onSuccess: () -> Unit) {
        val input = EditText(activity)
        MyLog.dd("start")

        val builder = MyAlertDialog.Builder(activity).apply {
            setView(input)
            // Null listeners only set the button labels. The positive handler is attached after
            // show, because AlertDialog.getButton returns a button only once the dialog is shown.
            setPositiveButton(com.fennoria.common.R.string.common_ok, null as DialogInterface.OnClickListener?)
            setNegativeButton(com.fennoria.common.R.string.common_cancel, null as DialogInterface.OnClickListener?)
        }

        val screenNameWIN = account.screenNameWIN
        logger.dd { "アカウントカラー付きで表示する: @$screenNameWIN, ${account.accountColor}" }
        val title = activity.getString(com.fennoria.public_resource.R.string.change_account_alias)
        val dialog = TPDialogUtil.createDialogWithAccountColorAndIcon(
            activity,
            activity.lifecycleScope,
            logger,
            AlertDialogBuilderWrapper(builder),
            account,
            screenNameWIN,
            title,
        )

        input.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Asks the window to keep the soft keyboard visible while the field has focus, so
                // the requestFocus after show brings it up.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        input.setSingleLine()

        dialog.show()
        logger.dd { "alias: ${account.accountAlias}" }
        // The field is filled after show with the current alias or the screen name. The hint shows
        // the screen name with an @ prefix.
        input.setText(account.getAccountAliasOrScreenName())
        input.setHint("@" + account.screenNameWIN.stripTwTaiBsInstance)
        input.requestFocus()

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val newAlias = input.text.toString()
            // Clearing the field stores null rather than an empty string: "" leads to
            // saveAccountAlias(null, ...), while "abc" leads to saveAccountAlias("abc", ...). The
            // dialog is dismissed either way, even when the save fails.
            if (newAlias.isEmpty()) {
                saveAccountAlias(null, onSuccess, account.accountIdWIN)
            } else {
                saveAccountAlias(newAlias, onSuccess, account.accountIdWIN)
            }
            dialog.dismiss()
        }
    }

    private fun saveAccountAlias(
        newAlias: String?,
        onSuccess: () -> Unit,
        accountIdWIN: AccountIdWIN,
    ) {
        logger.dd { "newAlias: $newAlias, accountIdWIN: $accountIdWIN" }
        // A false result means no account matched accountIdWIN, so onSuccess is skipped.
        if (!accountRepository.saveAccountAlias(accountIdWIN, newAlias)) {
            Toast.makeText(activity, "アカウントが見つかりません", Toast.LENGTH_SHORT).show()
            return
        }
        onSuccess.invoke()
    }
}
