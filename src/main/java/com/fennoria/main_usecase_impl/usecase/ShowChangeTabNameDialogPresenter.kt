/*
 * Shows a single-line text dialog, prefilled with initialValue, and passes the entered text to
 * afterLogic. The OK listener is attached only after show(), because getButton returns the button
 * only once the dialog is shown. Replacing that listener also stops the automatic dismiss, so the
 * dialog closes only when input is accepted.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import android.content.DialogInterface
import android.view.View.OnFocusChangeListener
import android.view.WindowManager
import android.widget.EditText
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import com.fennoria.common.R as CommonResourceR

object ShowChangeTabNameDialogPresenter {
    fun show(
        context: Context,
        titleStringId: Int,
        initialValue: String,
        defaultIfEmpty: Boolean,
        afterLogic: (value: String) -> Unit,
    ) {
        val editText = EditText(context)

        MyLog.dd("start")

        val builder = MyAlertDialog.Builder(context)
        builder.setTitle(titleStringId)
        builder.setView(editText)
        builder.setPositiveButton(CommonResourceR.string.common_ok, null)
        builder.setNegativeButton(CommonResourceR.string.common_cancel, null)
        val dialog = builder.create()

        // Setting the soft input mode once the field gains focus makes the keyboard appear as soon
        // as requestFocus runs below.
        editText.onFocusChangeListener =
            OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val window = dialog.window
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
        editText.setSingleLine()
        dialog.show()

        editText.setText(initialValue)
        editText.requestFocus()

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val customName = editText.getText().toString()

            // When defaultIfEmpty is false, empty text is ignored and the dialog stays open; when
            // it is true, an empty string is passed to afterLogic.
            if (!defaultIfEmpty && customName.isEmpty()) {
                // 未入力時はスルー
                return@setOnClickListener
            }

            afterLogic(customName)

            // Dismissal happens only after afterLogic returns, so an exception thrown there leaves
            // the dialog open.
            dialog.dismiss()
        }
    }
}
