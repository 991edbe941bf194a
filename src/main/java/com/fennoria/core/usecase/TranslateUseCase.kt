/*
 * Sends text from a fragment to the Google Translate app, but first checks whether the app is
 * installed. translateWithConfirm is the entry point. If the app is missing, it shows a dialog
 * that offers the store page (its URL comes from the injected flavorConstants) or a launch attempt
 * anyway. Otherwise it goes straight to openGoogleTranslateApp, which builds the intent and starts
 * it through the constructor's launcher. The fragment must be attached, because requireContext and
 * activity!! are used.
 */
package com.fennoria.core.usecase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.core.R
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The launcher must already be registered on the fragment, so any returned text is delivered to
 * that launcher's callback, not to this class.
 */
class TranslateUseCase(
    private val f: Fragment,
    private val googleTranslateLauncher: ActivityResultLauncher<Intent>,
) : KoinComponent {
    /**
     * Koin resolves this lazily on first access, which happens in translateWithConfirm.
     */
    private val flavorConstants: FlavorConstants by inject()

    private fun openGoogleTranslateApp(text: String) {
        try {
            val sendIntent = Intent()
            // ACTION_PROCESS_TEXT needs API 23. Older devices fall back to a plain ACTION_SEND
            // share.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendIntent.action = Intent.ACTION_PROCESS_TEXT
                // Limiting the intent to this package makes launch throw ActivityNotFoundException
                // when the app is missing, and that shows the toast.
                sendIntent.setPackage("com.google.android.apps.translate")
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                // Not read-only, so the app may return edited text through the launcher result.
                sendIntent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)
            } else {
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.setPackage("com.google.android.apps.translate")
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            }
            // ActivityNotFoundException is caught below and shown as a toast; exceptions other
            // than it and NullPointerException propagate to the caller.
            googleTranslateLauncher.launch(sendIntent)
        } catch (e: ActivityNotFoundException) {
            MyLog.e(e)
            Toast.makeText(f.activity, "Google Translate app is not installed...", Toast.LENGTH_SHORT).show()
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }
    }

    fun translateWithConfirm(text: String) {
        val storeUrl = flavorConstants.googleTranslateAppStoreUrl
        // requireContext throws IllegalStateException if the fragment is detached, so this method
        // must be called only while it is attached.
        if (!SharedUtil.isGoogleTranslateAppInstalled(f.requireContext())) {
            // 翻訳アプリがないのでダウンロード案内を表示する
            val activity = f.activity
            MyAlertDialog.Builder(activity)
                .setTitle(R.string.translate_app_guide_dialog_title)
                .setMessage(
                    f.getString(
                        R.string.translate_app_guide_dialog_message,
                        activity!!.asAuthInstanceProvider().flavorConstants.storeName
                    )
                )
                .setPositiveButton(R.string.emojipicker_guide_dialog_download) { _, _ ->
                    // ダウンロードする
                    try {
                        // storeUrl was read before the dialog opened, so a tap uses the value
                        // captured when translateWithConfirm ran; failures are only logged.
                        f.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
                    } catch (e: Exception) {
                        MyLog.e(e)
                    }
                }
                .setNeutralButton(R.string.common_no) { _, _ ->
                    openGoogleTranslateApp(text)
                }.show()
            // Returning here stops the app from launching while the dialog is showing.
            return
        }
        // Reached only when the app is installed, so no dialog is shown.
        openGoogleTranslateApp(text)
    }
}
