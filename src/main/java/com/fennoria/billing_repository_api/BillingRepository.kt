package com.fennoria.billing_repository_api

import com.android.billingclient.api.Purchase
import jp.quasatro.util.MyLogger

/**
 * The subscription state kept in the preferences.
 */
interface BillingRepository {
    /**
     * Whether ads are shown; false only for a subscriber.
     */
    fun isEnableAd(logger: MyLogger? = null): Boolean

    fun isSubscribed(): Boolean

    /**
     * Stores the subscribed flag: set for a purchase, cleared for null.
     */
    fun saveSubscribedFlagToPreferences(purchase: Purchase?)
}
