/*
 * Reads versionCode and versionName of the running package into an immutable pair, or null if the
 * package lookup fails.
 */
package jp.quasatro.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * アプリのバージョン情報(versionCode と versionName)。
 */
class VersionInfo(val code: Int, val name: String?) {

    companion object {

        /**
         * パッケージ情報が取得できなければ null を返す。
         */
        @JvmStatic
        fun getVersionInfo(context: Context): VersionInfo? {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // From API 28, longVersionCode is cut to Int, keeping its low 32 bits and dropping
                // versionCodeMajor. Earlier versions read the deprecated int field.
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                }
                VersionInfo(code, packageInfo.versionName)
            } catch (e: PackageManager.NameNotFoundException) {
                MyLog.e(e)
                null
            }
        }
    }
}
