/*
 * Clears every WebView cookie, and reads the cookies for a URL as a list of trimmed entries.
 */
package jp.quasatro.util

import android.content.Context
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

object WebViewCookieUtil {

    @Suppress("DEPRECATION")
    fun clearAllCookies(context: Context) {

        MyLog.dd("start")

        CookieSyncManager.createInstance(context)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // 期限切れのクッキーを削除
        cookieManager.removeExpiredCookie()

        // セッションクッキーをすべて削除
        cookieManager.removeSessionCookie()

        // すべてのクッキーを強制的に削除
        cookieManager.removeAllCookies(null)
    }

    @Suppress("DEPRECATION")
    fun getCookies(url: String): List<String>? {
        // No cookie string for the URL gives null rather than an empty list; otherwise entries are
        // split on semicolons and trimmed.
        val cookiesString = CookieManager.getInstance().getCookie(url) ?: return null
        return cookiesString.split(";".toRegex()).dropLastWhile { it.isEmpty() }
            .map { it.trim() }
    }

}
