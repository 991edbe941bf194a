/*
 * Shows a modal dialog that asks for a passphrase, prefilled with the stored one, and checks the
 * typed text against the expected value. The OK listener is attached only after show(), so a wrong
 * entry keeps the dialog open and only shows a toast. A match opens a second thanks dialog; its OK
 * stores the input and then dismisses the entry dialog. The negative button opens an external
 * browser page and finishes the host. Neither dialog can be cancelled, so the user must press a
 * button.
 */
package com.fennoria.main.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import com.fennoria.FennoRia
import com.fennoria.main.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkBrowserUtil

class ShowPassphraseDialogPresenter(
    private val tp: FennoRia
) {
    private val logger: MyLogger = tp.logger

    fun showPassphraseDialog(passphrase: String) {
        val builder = MyAlertDialog.Builder(tp)
        builder.setAppIcon()
        builder.setTitle("あいことば認証")

        @SuppressLint("InflateParams") val layout =
            (tp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.dialog_passphrase_edit, null)

        val edittext = layout.findViewById<EditText>(R.id.passphrase)!!
        edittext.setText(TPConfig.savedPassphrase)
        edittext.setSingleLine()
        builder.setView(layout)
        // Passing a null listener still creates the button, so getButton(BUTTON_POSITIVE) can find
        // it after show().
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok, null as DialogInterface.OnClickListener?)    // リスナはshow()の後で設定する
        builder.setNegativeButton("FANBOXを確認する") { _dialog, _ ->
            TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(tp, "https://author.fanbox.example/")
            tp.finish()
        }
        builder.setCancelable(false)

        // The dialog is created before the focus listener below, so that listener can reach its
        // window.
        val dialog = builder.create()

        // フォーカスした時にソフトキーボードを表示する
        edittext.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val window = dialog.window
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        dialog.show()

        // Requesting focus after show() fires the focus listener above, so the keyboard appears as
        // soon as the dialog opens.
        edittext.requestFocus()

        // OKボタンのリスナの再設定
        // ボタンを押してもダイアログを閉じない場合、show()の直後に自前でリスナを設定すること
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val inputText = edittext.text.toString()
            // Only the length is logged, not the typed text.
            logger.dd("inputText length[${inputText.length}]")
            // The comparison is exact and case-sensitive with no trimming, so a trailing space
            // counts as a mismatch.
            if (inputText == passphrase) {
                showThanksDialog(tp) {
                    // The passphrase is saved only when OK is pressed on the thanks dialog; until
                    // then the entry dialog stays open behind it.
                    TPConfig.savedPassphrase = inputText
                    dialog.dismiss()
                }
            } else {
                Toast.makeText(tp, "「$inputText」ではありません", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showThanksDialog(pane: FennoRia, callback: () -> Unit) {
        val builder = MyAlertDialog.Builder(pane)
        builder.setAppIcon()
        builder.setTitle("あいことば認証")
        builder.setMessage("認証に成功しました。ご支援ありがとうございます！")
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ ->
            callback.invoke()
        }
        builder.setCancelable(false)

        // ダイアログ表示
        builder.show()
    }
}
