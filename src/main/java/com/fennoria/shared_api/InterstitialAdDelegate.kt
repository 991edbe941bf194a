/*
 * Declares an interstitial ad: onCreate takes an activity, prepareAd loads the ad, and suspending
 * showAd takes a dismissal callback and returns a Boolean.
 */
package com.fennoria.shared_api

import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.StateFlow

interface InterstitialAdDelegate {
    val enabled: Boolean
    val prepared: Boolean
    val started: Boolean
    val state: StateFlow<String>

    fun onCreate(activity: ComponentActivity)
    fun prepareAd()
    suspend fun showAd(
        onAdDismissedFullScreenContent: () -> Unit
    ): Boolean
}
