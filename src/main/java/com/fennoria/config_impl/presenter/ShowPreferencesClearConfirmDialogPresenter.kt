/*
 * Shows a two-step confirmation before clearing preferences. show opens the first dialog, whose OK
 * button opens the dialog built by showLastConfirmDialog, and only that second dialog calls
 * ClearPreferencesUseCase. Both dialogs use the same icon and title, and the passed Context serves
 * the dialogs, the clear, the toast and the restart.
 */
package com.fennoria.config_impl.presenter

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.config_impl.R
import com.fennoria.config_impl.usecase.ClearPreferencesUseCase
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog

/**
 * Two confirmations are needed before preferences are cleared.
 */
class ShowPreferencesClearConfirmDialogPresenter {

    private fun showLastConfirmDialog(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        builder.setIcon(TPIcons.clearConfig.toDrawable(context))
        builder.setTitle(R.string.config_prefs_clear)
        builder.setMessage("Really?")
        builder.setPositiveButton(R.string.common_yes) { _: DialogInterface, _: Int ->

            if (ClearPreferencesUseCase.INSTANCE.clearPreferences(context)) {
                Toast.makeText(context, "Cleared user prefs.", Toast.LENGTH_LONG).show()

                // 再起動
                SharedUtil.doRestartAfter1Second(context)
            }
        }
        // Passing no listener means choosing No runs no code of this class, so nothing is cleared.
        builder.setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
        builder.create().show()
    }

    /**
     * The first step only leads to the final confirmation; clearing never happens from here.
     */
    fun show(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        builder.setIcon(TPIcons.clearConfig.toDrawable(context))
        builder.setTitle(R.string.config_prefs_clear)
        builder.setMessage(R.string.config_prefs_clear_confirm_message)
        builder.setPositiveButton(R.string.common_ok) { _: DialogInterface, _: Int ->
            showLastConfirmDialog(
                context
            )
        }
        builder.setNegativeButton(R.string.common_cancel, null as DialogInterface.OnClickListener?)
        builder.create().show()
    }
}
