/*
 * Picks the Twitter consumer key and secret. A custom value from CustomConsumerKeyUtil wins
 * whenever one is set; otherwise the value comes from the FlavorConstants, which the property
 * getter fetches from Koin on each access.
 */
package com.fennoria.shared_core.util

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.CustomConsumerKeyUtil

object SharedTwitterConsumerKeyUtil : KoinComponent {
    private val flavorConstants: FlavorConstants get() = get()

    fun getCurrentConsumerKey(): String {
        val maybeCustomKey = CustomConsumerKeyUtil.customConsumerKey
        return if (maybeCustomKey != null) {
            maybeCustomKey
        } else {
            flavorConstants.twitterConsumerKey
        }
    }

    fun getConsumerSecret(consumerKey: String): String {
        // The custom secret is looked up by the consumerKey argument, not by the current key, so a
        // caller can ask for the secret of any key.
        val maybeCustomSecret = CustomConsumerKeyUtil.customConsumerSecret(consumerKey)
        if (maybeCustomSecret != null) {
            return maybeCustomSecret
        }
        return flavorConstants.getConsumerSecret(consumerKey)
    }
}

/**
 * Whether the account's consumer key may use the Twitter v2 API.
 */
val TPAccount.isEnableV2API: Boolean
    get() = SharedUtil.flavorConstants.isEnableV2API(consumerKey)
