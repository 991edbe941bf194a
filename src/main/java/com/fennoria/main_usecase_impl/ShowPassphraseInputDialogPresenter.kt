/*
 * Shows a passphrase prompt and compares the entry with the passphrase read from remote config
 * when the prompt is built. A match opens a thanks dialog that cannot be cancelled. Only that
 * dialog's OK button saves the entry, sets the subscription type to the passphrase-verified value,
 * notifies the side menu when the context is a FennoRiaInterface, and closes the prompt. A
 * mismatch shows a toast and leaves the prompt open.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.RSubsType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger

class ShowPassphraseInputDialogPresenter(private val context: Context) {
    private val logger = MyLogger("")

    fun showPassphraseDialog(onCancel: () -> Unit) {
        // Read once per call, so a remote value that changes while the prompt is open is not seen
        // until the next call.
        val fennoriaResearchRPassphrase = FirebaseRemoteConfigRepository.fennoriaResearchRPassphrase

        val builder = MyAlertDialog.Builder(context).apply {
            // icon
            setAppIcon()

            // title
            setTitle("あいことば認証")
        }

        // edittext
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_passphrase_edit, null)
        val editText = layout.findViewById<EditText>(R.id.passphrase)!!
        // Prefills the passphrase saved by the last successful check.
        editText.setText(TPConfig.savedPassphrase)
        editText.setSingleLine()
        builder.setView(layout)

        // ok, cancel
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok, null)  //  null: will override later (to perform event on clicked)
        builder.setOnCancelListener {
            onCancel()
        }

        val dialog = builder.create().also {
            // Forces the soft keyboard visible whenever the field gains focus, which the
            // requestFocus call after show triggers.
            editText.setOnFocusChangeListener { _, v ->
                if (v) {
                    it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
        }
        dialog.show()
        editText.requestFocus()

        // EditText表示後に行う必要があるので、ここで button を取得してOKボタンを override
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The listener is set on the button after the dialog is shown, so a wrong entry can leave
        // the dialog open instead of closing it.
        positiveButton.setOnClickListener {
            val inputText = editText.text.toString()
            logger.dd { "inputText length[${inputText.length}]" }
            if (inputText == fennoriaResearchRPassphrase) {
                showThanksDialog(context) {
                    TPConfig.savedPassphrase = inputText
                    RSubsType.value = RSubsType.T3_あいことば認証済

                    // 変更通知
                    (context as? FennoRiaInterface)?.let {
                        it.viewModel.sideMenuSupportAreaUpdated.call()
                    }

                    // パスフレーズダイアログを閉じる
                    dialog.dismiss()
                }
            } else {
                // The comparison is exact, so extra spaces or a difference in case count as a
                // mismatch.
                Toast.makeText(context, "「$inputText」ではありません", Toast.LENGTH_SHORT).show()
                // 閉じない
            }
        }
    }

    private fun showThanksDialog(context: Context, onOk: () -> Unit) {
        val builder = MyAlertDialog.Builder(context).apply {
            // icon
            setAppIcon()

            // title
            setTitle("あいことば認証")

            // message
            setMessage("認証に成功しました。ご支援ありがとうございます！")

            // ok
            setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
                onOk()
            }

            // Not cancelable, so saving and dismissing happen only through OK.
            setCancelable(false)
        }

        builder.show()
    }
}
