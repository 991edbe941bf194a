package com.fennoria.shared_core

import android.content.Context
import com.fennoria.shared_api.ActivityProvider

/**
 * What the application object offers the lower modules about the main screen.
 */
interface MainActivityProvider {
    val activityProvider: ActivityProvider

    /**
     * Starts the login again in the external browser (after the service rejected the token).
     */
    fun startOAuthWithExternalBrowser(context: Context, withDirectMessagePermission: Boolean)
}

/**
 * The application object as MainActivityProvider (it must implement it).
 */
fun Context.asMainActivityProvider(): MainActivityProvider {
    return applicationContext as MainActivityProvider
}
