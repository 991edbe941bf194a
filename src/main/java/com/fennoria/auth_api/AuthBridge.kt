/*
 * Gives Java code one static lookup from a fixed set of keys to the injected flavor constants; any
 * key outside the three listed throws IllegalArgumentException.
 */
package com.fennoria.auth_api

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Static access to the flavor's store strings for Java code, by key.
 */
object AuthBridge : KoinComponent {

    /**
     * Resolved by Koin lazily on first use, so Koin must be started before the first lookup.
     */
    private val flavorConstants: FlavorConstants by inject()

    @JvmStatic
    fun CF_getString(key: String): String {
        return when (key) {
            "STORE_NAME" -> flavorConstants.storeName
            "APP_PLAY_STORE_URL" -> flavorConstants.appPlayStoreUrl
            "GOOGLE_TRANSLATE_APP_STORE_URL" -> flavorConstants.googleTranslateAppStoreUrl
            else -> throw IllegalArgumentException("unknown key: $key")
        }
    }
}
