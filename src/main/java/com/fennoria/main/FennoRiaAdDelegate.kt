package com.fennoria.main

import android.content.res.Configuration
import androidx.activity.ComponentActivity
import com.fennoria.FennoRia
import com.fennoria.shared_api.BillingDelegate

/**
 * The ads and billing of the main screen, called from its lifecycle (one implementation per
 * flavor, from Koin).
 */
interface FennoRiaAdDelegate {

    val billingDelegate: BillingDelegate

    /**
     * Whether ads are shown (asked anew on each read).
     */
    val isEnableAd: Boolean

    /**
     * Text about the ad shown, for the side menu's version line.
     */
    fun getAdditionalAdInfo(): String

    fun hasSubscription(): Boolean

    // ライフサイクル
    fun onCreate(tp: FennoRia)
    fun onCreateAdView(tp: FennoRia)
    fun onStart(tp: FennoRia)
    fun onConfigurationChanged(tp: FennoRia, newConfig: Configuration)
    fun onWindowFocusChanged(hasFocus: Boolean)

    /**
     * The home deck was opened.
     */
    fun onHomeRun(tp: FennoRia)

    fun onFennoRiaPageLoaded()

    fun showReviewDialogForDebug(activity: ComponentActivity)
}
