/*
 * Asks the user to confirm before the Taittsuu login starts, using an alert dialog that shows the
 * app title, the app icon and a fixed message. Pressing OK opens TaittsuuLoginDialogPresenter
 * through startTaittsuuLogin and passes clearCookie on unchanged. The cancel button has no handler
 * here, so nothing further starts.
 */
package com.fennoria.login.taittsuu

import com.fennoria.common.R
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login.ui.LoginActivity

class TaittsuuPreConfirmDialogPresenter(private val activity: LoginActivity) {
    fun showConfirmDialogToLoginToTaittsuu(clearCookie: Boolean) {
        createIconAlertDialogBuilderFromIconProvider(activity).apply {
            setAppTitleWithIcon()
            setMessage("\u6b21\u306e\u753b\u9762\u3067\u30d6\u30e9\u30a6\u30b6\u304c\u8868\u793a\u3055\u308c\u308b\u306e\u3067\u30bf\u30a4\u30c3\u30c4\u30fc\u306b\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\n\u4f46\u3057\u3001\u4e0b\u8a18\u306b\u3054\u7559\u610f\u304f\u3060\u3055\u3044\u3002\n\u30fb\u672c\u30a2\u30d7\u30ea\u306f\u975e\u516c\u5f0f\u306aAPI\u7b49\u3092\u7528\u3044\u3066\u30bf\u30a4\u30c3\u30c4\u30fc\u306b\u30a2\u30af\u30bb\u30b9\u3057\u307e\u3059\u3002\n\u30fb\u300c\u30bf\u30a4\u30c3\u30c4\u30fc\u306eAPI\u304c\u63d0\u4f9b\u3055\u308c\u305f\u3089\u3053\u3093\u306a\u611f\u3058\u304b\u306a\uff1f\u300d\n\u3068\u3044\u3046\u96f0\u56f2\u6c17\u3092\u5473\u308f\u3046\u305f\u3081\u306b\u4f5c\u308a\u307e\u3057\u305f\u3002\n\u30fb\u305d\u306e\u305f\u3081\u30a2\u30d7\u30ea\u304c\u5229\u7528\u3067\u304d\u306a\u304f\u306a\u308b\u7b49\u306e\u4e0d\u5177\u5408\u304c\u767a\u751f\u3059\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n\u30fb\u6b63\u5f0f\u306aAPI\u304c\u30ea\u30ea\u30fc\u30b9\u3055\u308c\u6b21\u7b2c\u3001\u5bfe\u5fdc\u4e88\u5b9a\u3067\u3059\u3002")
            setPositiveButton(R.string.common_ok) {
                // clearCookie decides whether the login WebView starts with all cookies and its
                // cache wiped, which forces a fresh sign-in.
                TaittsuuLoginDialogPresenter.startTaittsuuLogin(activity, clearCookie)
            }
            setNegativeButton(R.string.common_cancel)
        }.show()
    }
}
