package com.fennoria.shared_api

import b.j_2
import kotlinx.coroutines.flow.StateFlow

interface InterstitialAdDelegate {
    val enabled: Boolean
    val prepared: Boolean
    val started: Boolean
    /**
     * As a StateFlow, it always holds a current value for collectors.
     */
    val state: StateFlow<String>

    fun onCreate(activity: j_2)
    fun prepareAd()
    suspend fun showAd(
        onAdDismissedFullScreenContent: () -> Unit
    ): Boolean
}
