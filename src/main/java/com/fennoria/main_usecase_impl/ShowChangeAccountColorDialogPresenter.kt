/*
 * Opens a material colour picker seeded with the account's current colour and titled with its
 * alias or screen name. The chosen colour is saved through the Koin-injected AccountRepository,
 * and the neutral clear button saves null instead. onSuccess runs only when the save succeeds.
 * Otherwise a toast says the account was not found.
 */
package com.fennoria.main_usecase_impl

import android.widget.Toast
import androidx.activity.ComponentActivity
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.ui.ColorSelector
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowChangeAccountColorDialogPresenter(
    private val activity: ComponentActivity,
) : KoinComponent {
    private val accountRepository: AccountRepository by inject()

    /**
     * アカウントカラー変更ダイアログの表示
     */
    fun show(account: TPAccount, onSuccess: () -> Unit) {
        ColorSelector(
            activity,
            TPColor(account.accountColor ?: TPColor.COLOR_TRANSPARENT.value),
            account.getAccountAliasOrScreenName()
        )
            .showMaterialColorSelectMenu(
                { builder ->
                    builder.addMenu("アカウントカラーはタブのカラーなどに反映されます。") {}
                },
                { builder ->
                    builder.setNeutralButton(com.fennoria.public_resource.R.string.common_clear) {
                        saveAccountColor(account.accountIdWIN, null, onSuccess)
                    }
                },
                { (color) ->
                    saveAccountColor(account.accountIdWIN, color, onSuccess)
                }
            )
    }

    private fun saveAccountColor(
        accountIdWIN: AccountIdWIN,
        newColor: Int?,
        onSuccess: () -> Unit,
    ) {
        // False means no account exists for accountIdWIN, so a toast is shown in place of the
        // success callback.
        if (!accountRepository.saveAccountColor(accountIdWIN, newColor)) {
            Toast.makeText(activity, "アカウントが見つかりません", Toast.LENGTH_SHORT).show()
            return
        }
        onSuccess.invoke()
    }
}
