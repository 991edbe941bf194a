/*
 * Shows a limit-reached dialog whose menu rows explain the daily timeline fetch limit taken from
 * remote config. The rows offer three ways out: the subscription tab of settings, the external
 * support page followed by the passphrase prompt, or the passphrase prompt alone. Cancelling
 * either passphrase prompt calls showLimitExceededDialog again, so the user comes back to this
 * dialog.
 */
package com.fennoria.main_usecase_impl

import android.content.Context
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import jp.quasatro.util.TkBrowserUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowRTimelineLimitExceededDialogPresenter(
    private val context: Context
): KoinComponent {

    /**
     * Injected lazily through Koin on first access.
     */
    private val activityProvider: ActivityProvider by inject()

    fun showLimitExceededDialog() {
        val builder = createIconAlertDialogBuilderFromIconProvider(context).apply {
            // icon
            setAppIcon()

            // title
            setTitle("リクエスト回数の上限を超えました")
        }

        // Declared before the menu lambdas so they can dismiss the dialog; it is assigned by
        // builder.show at the end, before any row can be tapped.
        var dialog: IconAlertDialog? = null

        // 説明文
        builder.addMenu(MenuIcon(TPIcons.debugInfo),
            "ついぺんリサーチRは1日${FirebaseRemoteConfigRepository.twTimelineFetchLimitFree}回までTLを取得できます。\n" +
            "これ以上取得するには「Playストアでの定期購入」または「FANBOXでのご支援」をお願いします。"
        ) {}

        // Play ストア
        builder.addMenu(MenuIcon(TPIcons.cart),
            "Playストアで定期購入する") {
            // 設定画面を開いて定期購入タブを表示
            context.startActivity(activityProvider.createConfigActivityIntent(context, ConfigMode.SUBSCRIPTION))
            dialog?.dismiss()
        }

        // FANBOX
        builder.addMenu(MenuIcon(TPIcons.fanbox),
            "FANBOXを確認する") {
            // FANBOX を開く
            TkBrowserUtil.openExternalBrowser(context, "https://creator.example/")

            // あいことば認証ダイアログを開く
            ShowPassphraseInputDialogPresenter(context).showPassphraseDialog {
                // キャンセル時はこのダイアログを再度開く
                showLimitExceededDialog()
            }

            dialog?.dismiss()
        }

        // あいことば再入力
        builder.addMenu(MenuIcon(TPIcons.editあいことば),
            "最新のあいことばを入力する") {
            // あいことば認証ダイアログを開く
            ShowPassphraseInputDialogPresenter(context).showPassphraseDialog {
                // キャンセル時はこのダイアログを再度開く
                showLimitExceededDialog()
            }

            dialog?.dismiss()
        }

        builder.setPositiveButton("OK")
        // Auto close is off, so each row's handler dismisses the dialog itself, and the
        // explanation row, which does nothing, leaves it open.
        builder.setAutoCloseDialog(false)
        dialog = builder.show()
    }
}
