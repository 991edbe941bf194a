/*
 * Turns error results into visible feedback: a toast, a snackbar, an alert dialog, a reconnect
 * dialog, or a limit dialog handled by the main use-case provider. The entry point is
 * showErrorMessage, which cuts the text down for logging, logs it, then picks a path by Result
 * subtype; several paths end in showErrorMessageDialog. The three injected dependencies come
 * lazily from Koin on first use, and the object keeps no other state. showErrorMessageDialog
 * titles the dialog with an account only when both accountId and coroutineScope are given, and it
 * makes links in the message clickable.
 */
package com.fennoria.shared_core.presenter

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.R as CommonResources
import com.fennoria.domain.AccountIdWIN
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.R
import com.fennoria.shared_core.SnackbarOrToastSupport
import com.fennoria.shared_core.util.accountAliasOrScreenName
import com.fennoria.shared_core.util.TPDialogUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object ShowExceptionMessagePresenter : KoinComponent {
    private val accountRepository: AccountRepository by inject()
    private val flavorConstants: FlavorConstants by inject()
    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    /**
     * Wraps a plain message as a Dialog or Toast result, so both routes go through the dispatcher
     * below.
     */
    fun showErrorMessage(context: Context, message: CharSequence, isDialog: Boolean) {
        showErrorMessage(
            context,
            if (isDialog) {
                ExceptionToMessageConverter.Result.Dialog(message)
            } else {
                ExceptionToMessageConverter.Result.Toast(message)
            }
        )
    }

    fun showErrorMessage(context: Context?, result: ExceptionToMessageConverter.Result) {
        // A null context is logged as a warning, and nothing is shown.
        if (context == null) {
            MyLog.ww("context is null")
            return
        }
        // Keeps at most 300 characters for the log and the toast: a 500-character message becomes
        // its first 300, and a 20-character one stays whole. The dialog branches read the result
        // again, so they get the full text.
        val message = result.message.subSequence(0, 300.coerceAtMost(result.message.length)).toString()
        MyLog.ee("showErrorMessage[$message], mode[${result.javaClass}]")

        when (result) {
            is ExceptionToMessageConverter.Result.Toast -> {
                // トースト
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }

            is ExceptionToMessageConverter.Result.SnackbarOrDialog -> {
                // Only a context that implements SnackbarOrToastSupport can show the short
                // snackbar. Its "More" action opens fullMessage in a dialog.
                if (context is SnackbarOrToastSupport) {
                    // snackbarを表示
                    context.showSnackbarWithLauncherIcon(result.snackBarMessage, "More") {
                        showErrorMessageDialog(context, result.fullMessage)
                    }
                } else {
                    // snackbarが出せないコンテキストはダイアログ
                    showErrorMessageDialog(context, result.fullMessage)
                }
            }

            is ExceptionToMessageConverter.Result.DMReauthDialog -> {
                // Leads to an empty method, so this result shows nothing.
                _showDirectMessageNotAllowedMessageDialog(context)
            }

            is ExceptionToMessageConverter.Result.ReauthDialog -> {
                _showErrorMessageDialogWithReauth(context, result)
            }

            is ExceptionToMessageConverter.Result.Dialog -> {
                _showErrorMessageDialog(context, result)
            }

            is ExceptionToMessageConverter.Result.RTimelineLimitExceededDialog -> {
                mainUseCaseProvider.showRTimelineLimitExceededDialog(context)
            }
        }
    }

    /**
     * onProceeded is tied to the dismiss listener, not to a button. It runs whenever the dialog is
     * dismissed, whichever way it closes.
     */
    fun showFatalAuthenticationErrorDialog(activity: Activity, onProceeded: () -> Unit) {
        // ダイアログを表示
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(PublicResourceIds.string.fatal_authenticate_error_message)
        builder.setPositiveButton(
            PublicResourceIds.string.check_official_site
        ) { _, _ ->
            // 外部ブラウザで開く
            TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(activity, "https://official-site.example")
        }
        builder.setNegativeButton(CommonResources.string.common_cancel)
        builder.setOnDismissListener {
            onProceeded()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun _showErrorMessageDialog(context: Context, result: ExceptionToMessageConverter.Result) {
        showErrorMessageDialog(context, result.message)
    }

    /**
     * The positive button starts OAuth in an external browser. The official-site button is added
     * only when the context is an Activity.
     */
    private fun _showErrorMessageDialogWithReauth(context: Context, result: ExceptionToMessageConverter.Result) {
        val builder = MyAlertDialog.Builder(context)
        builder.setMessage(result.message)

        // 再接続ボタン
        builder.setPositiveButton(CommonResources.string.common_yes) { _, _ ->
            context.asMainActivityProvider().startOAuthWithExternalBrowser(context, false)
        }

        // キャンセルボタン
        builder.setNegativeButton(CommonResources.string.common_cancel)

        // 公式サイトを見るボタン
        if (context is Activity) {
            builder.setNeutralButton(PublicResourceIds.string.check_official_site) { _, _ ->
                TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(context, "https://official-site.example")
            }
        }

        val dialog = builder.create()
        dialog.show()
    }

    private fun _showDirectMessageNotAllowedMessageDialog(context: Context) {
        // 現在は何も表示しない
    }

    /**
     * An account is looked up only when both accountId and coroutineScope are non-null. The
     * account branch's !! calls depend on that, and they also require a non-null context there.
     */
    fun showErrorMessageDialog(context: Context?, sequence: CharSequence?, accountId: AccountIdWIN? = null, coroutineScope: CoroutineScope? = null) {
        val builder = MyAlertDialog.Builder(context)
        builder.setMessage(sequence)
        builder.setPositiveButton(CommonResources.string.common_ok)

        val account =
            if (accountId != null && coroutineScope != null) {
                accountRepository.getAccountByAccountId(accountId)
            } else {
                null
            }
        // With an account, the dialog is created first so the icon can be set on it before it is
        // shown. Otherwise builder.show() creates and shows it, titled with the app name and the
        // launcher icon.
        val dialog = if (account != null) {
            // アカウント名とアイコンを表示
            builder.setTitle(account.accountAliasOrScreenName)
            val dialog = builder.create()
            val serviceType = account.serviceType
            val screenName = account.screenNameWIN
            TPDialogUtil.setAccountIconWithDelay(
                dialog,
                context!!,
                coroutineScope!!,
                screenName,
                serviceType,
                accountId!!
            )
            dialog.show()
            dialog
        } else {
            builder.setTitle(R.string.app_name)
            builder.setIcon(flavorConstants.launcherDrawableRes)
            builder.show()
        }
        // This lookup comes after show(). The safe cast leaves links unclickable if no TextView
        // with that id is found.
        val messageTextView = dialog.findViewById<View>(android.R.id.message) as? TextView
        messageTextView?.movementMethod = LinkMovementMethod.getInstance()
    }
}
