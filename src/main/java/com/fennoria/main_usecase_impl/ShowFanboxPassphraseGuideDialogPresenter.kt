/*
 * Shows a guide dialog about passphrase authentication. Its menu rows open an external browser,
 * open the passphrase input dialog, or run openPlayStoreSubscriptionGuide. Auto-close is off, so
 * each action dismisses the guide itself. Continuing without a passphrase, or cancelling, goes
 * through a confirmation whose cancel path rebuilds the guide by calling showPassphraseGuideDialog
 * again. The input dialog gets the same call as its callback.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.TkBrowserUtil

class ShowFanboxPassphraseGuideDialogPresenter(
    private val context: Context,
    private val openPlayStoreSubscriptionGuide: () -> Unit,
) {
    private fun confirm(
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
    ) {
        val dialog = MyAlertDialog.Builder(context)
        dialog.setAppTitleWithIcon()
        // The daily limit is read from the remote config value each time the dialog is built.
        dialog.setMessage("このまま利用する場合、1日${FirebaseRemoteConfigRepository.twTimelineFetchLimitFree}回までTLを取得できます。")
        dialog.setPositiveButton("OK") { _, _ -> onConfirm() }
        dialog.setNeutralButton("今後この画面を表示しない") { _, _ ->
            TPConfig.savedPassphrase = ""
            onConfirm()
        }
        dialog.setNegativeButton("キャンセル") { _, _ -> onCancel() }
        dialog.setOnCancelListener { onCancel() }
        dialog.show()
    }

    fun showPassphraseGuideDialog() {
        // Declared before assignment so the menu and button lambdas can capture it. They read it
        // only on user action, after show() has returned and the variable has been set.
        var dialog: IconAlertDialog? = null
        dialog = createIconAlertDialogBuilderFromIconProvider(context).apply {
            setAppIcon()
            // An empty saved passphrase selects the first-time explanation; any saved value
            // selects the passphrase-changed title.
            if (TPConfig.savedPassphrase.isEmpty()) {
                setTitle("あいことば認証について")
            } else {
                setTitle("あいことばが変更されました")
            }

            addMenu(MenuIcon(TPIcons.debugInfo), "Playストアで課金(サブスク)することでも継続して利用することができるようになりました！") {}
            addMenu(MenuIcon(TPIcons.fanbox), "FANBOXで最新のあいことばを確認する") {
                val url = "https://creator.example/"
                TkBrowserUtil.openExternalBrowser(context, url)

                // あいことば入力ダイアログを表示
                ShowPassphraseInputDialogPresenter(context)
                    .showPassphraseDialog {
                        showPassphraseGuideDialog()
                    }

                // このダイアログは閉じる
                dialog?.dismiss()
            }
            addMenu(MenuIcon(TPIcons.editあいことば), "最新のあいことばを入力する") {
                // あいことば入力ダイアログを表示
                ShowPassphraseInputDialogPresenter(context)
                    .showPassphraseDialog {
                        showPassphraseGuideDialog()
                    }

                // このダイアログは閉じる
                dialog?.dismiss()
            }
            addMenu(MenuIcon(TPIcons.cart), "Playストアで定期購入する") {
                openPlayStoreSubscriptionGuide()
                dialog?.dismiss()
            }
            // OK in the confirmation dismisses the guide, while its cancel builds a fresh guide.
            setPositiveButton("このまま利用する") {
                confirm(
                    onConfirm = { dialog?.dismiss() },
                    onCancel = { showPassphraseGuideDialog() }
                )
            }
            // Cancelling the guide takes the same confirmation path as the positive button.
            setOnCancelListener {
                confirm(
                    onConfirm = { dialog?.dismiss() },
                    onCancel = { showPassphraseGuideDialog() }
                )
            }
            // ダイアログの自動消去を無効にする
            setAutoCloseDialog(false)
        }.show()
    }
}
