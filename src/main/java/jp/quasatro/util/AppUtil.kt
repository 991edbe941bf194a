package jp.quasatro.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * 端末にインストールされたアプリの情報。
 */
object AppUtil {

    /**
     * アプリのバージョンコード。インストールされていなければ 0。
     */
    @JvmStatic fun getApplicationVersionCode(context: Context, packageName: String): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    @JvmStatic fun isApplicationInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
