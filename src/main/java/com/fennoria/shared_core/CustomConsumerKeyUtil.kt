package com.fennoria.shared_core

import com.fennoria.common.util.PrefUtil

/**
 * The user's own Twitter consumer key and secret (saved in the preferences), used in place of the
 * app's built-in key when both are set.
 */
object CustomConsumerKeyUtil {

    /**
     * Null when none is saved.
     */
    val customConsumerKey: String?
        get() = PrefUtil.getSharedPreferences().getString(KEY_CUSTOM_CONSUMER_KEY, null)?.takeIf { it.isNotEmpty() }

    /**
     * The saved secret when consumerKey is the saved custom key; null otherwise.
     */
    fun customConsumerSecret(consumerKey: String): String? {
        if (consumerKey != customConsumerKey) {
            return null
        }
        return PrefUtil.getSharedPreferences().getString(KEY_CUSTOM_CONSUMER_SECRET, null)?.takeIf { it.isNotEmpty() }
    }

    val isCustomConsumerKeyAvailable: Boolean
        get() {
            val key = customConsumerKey ?: return false
            return customConsumerSecret(key) != null
        }

    private const val KEY_CUSTOM_CONSUMER_KEY = "CustomConsumerKey"
    private const val KEY_CUSTOM_CONSUMER_SECRET = "CustomConsumerSecret"
}
