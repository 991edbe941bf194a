/*
 * Checks for the official Bluesky app, opens a URL directly in it, and offers to install it.
 * Opening pins the intent to the app's package and turns any launch failure into an error dialog.
 * The install offer tries the market URI first and falls back to a web store URL.
 */
package com.fennoria.core_bsky.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The official Bluesky app: is it installed, offer its store page, open a bsky.app URL in it.
 */
object BlueskyOfficialAppUtil : KoinComponent {
    private const val OFFICIAL_APP_PACKAGE_NAME = "xyz.blueskyweb.app"

    /**
     * Koin's inject is lazy, so this is resolved on first use, which only the install fallback
     * reaches.
     */
    private val flavorConstants: FlavorConstants by inject()

    fun isOfficialBlueskyAppInstalled(context: Context): Boolean {
        return try {
            // Throws NameNotFoundException when the package is not found, which the catch turns
            // into false; the returned info itself is unused.
            context.packageManager.getApplicationInfo(OFFICIAL_APP_PACKAGE_NAME, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun openOfficialBlueskyApp(context: Context, url: String) {
        MyLog.dd("[$url]")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Limits the view intent to the official app, so no browser or chooser takes the URL. If
        // the app cannot take it, startActivity throws instead.
        intent.setPackage(OFFICIAL_APP_PACKAGE_NAME)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            MyLog.e(e)
            val builder = MyAlertDialog.Builder(context)
            builder.setAppTitleWithIcon()
            builder.setMessage(
                context.getString(R.string.cannot_launch_official_app) + "\n\n[${e.message}]"
            )
            builder.show()
        }
    }

    fun confirmBlueskyAppInstall(context: Context) {
        val builder = MyAlertDialog.Builder(context)
        builder.setAppIcon()
        builder.setTitle(R.string.need_official_app_title)
        builder.setMessage(R.string.need_official_app_message)
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { dialog, which ->
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$OFFICIAL_APP_PACKAGE_NAME"))
                )
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(flavorConstants.storeUrlHead + OFFICIAL_APP_PACKAGE_NAME))
                )
            }
        }
        builder.setNegativeButton(com.fennoria.common.R.string.common_no)
        builder.show()
    }
}
