/*
 * Starts ACTION_VIEW intents for a URL, catching and logging any exception, such as having no
 * matching activity. A null context or URL does nothing.
 */
package jp.quasatro.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * 外部ブラウザで URL を開く。起動できなかった場合はログに出すだけで例外は投げない。
 */
object TkBrowserUtil {

    @JvmStatic
    fun openExternalBrowser(context: Context?, url: String?) {
        context ?: return
        url ?: return
        MyLog.dd("openExternalBrowser[$url]")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    /**
     * Twitter 公式アプリ以外で URL を開く。公式アプリ以外に開けるアプリがなければ通常どおり開く。
     */
    @JvmStatic
    fun openExternalBrowserWithoutTwitterOfficialApp(context: Context?, url: String?) {
        context ?: return
        url ?: return
        MyLog.dd("openExternalBrowserWithoutTwitterOfficialApp[$url]")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Takes the first default-matching activity whose package differs from
        // OFFICIAL_APP_PACKAGE_NAME, in the order PackageManager returns them. If there is none,
        // the intent stays implicit and the system chooses, possibly that same package.
        val target = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull { it.activityInfo.packageName != TkOfficialAppUtil.OFFICIAL_APP_PACKAGE_NAME }
        if (target != null) {
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }
}
