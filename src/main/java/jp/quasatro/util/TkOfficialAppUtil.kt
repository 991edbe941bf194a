/*
 * Names a fixed app package and its URL-handling activities, and checks whether that package is
 * installed.
 */
package jp.quasatro.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Twitter 公式アプリの判定。
 */
object TkOfficialAppUtil {

    const val OFFICIAL_APP_PACKAGE_NAME = "com.twitter.android"

    /**
     * URL を開く公式アプリの Activity。前から順に起動を試す。
     */
    @JvmStatic
    val officialAppComponentNames: List<ComponentName> = listOf(
        ComponentName(OFFICIAL_APP_PACKAGE_NAME, "com.twitter.android.UrlInterpreterActivity"),
        ComponentName(OFFICIAL_APP_PACKAGE_NAME, "com.twitter.applib.UrlInterpreterActivity"),
    )

    @JvmStatic
    fun isOfficialTwitterAppInstalled(context: Context): Boolean {
        return try {
            // A missing package throws NameNotFoundException, which maps to false. A package
            // hidden by package-visibility rules also reads as absent.
            context.packageManager.getApplicationInfo(OFFICIAL_APP_PACKAGE_NAME, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
