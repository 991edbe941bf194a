/*
 * Builds a FediverseScreenNameSelectDialog from the caller's activity, coroutine scope, account id
 * and selection callback, and shows it at once; the presenter keeps no state, so each show call
 * creates a new dialog.
 */
package com.fennoria.main_usecase_impl

import androidx.fragment.app.FragmentActivity
import com.fennoria.core_fediverse.dialog.FediverseScreenNameSelectDialog
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountIdWIN
import kotlinx.coroutines.CoroutineScope

class ShowFediverseUserSelectDialogPresenter {
    fun show(
        activity: FragmentActivity,
        lifecycleScope: CoroutineScope,
        accountIdWIN: AccountIdWIN,
        onSelected: (screenName: String, tpUserInfo: TPUserInfo?) -> Unit
    ) {
        FediverseScreenNameSelectDialog(
            activity,
            lifecycleScope,
            accountIdWIN,
            onSelected
        ).show()
    }
}
