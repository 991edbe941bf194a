/*
 * Answers both ads and subscription from one stored boolean that defaults to false, so ads show
 * until a purchase has been saved.
 */
package com.fennoria.billing_repository_impl

import android.content.Context
import com.android.billingclient.api.Purchase
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyLogger

/**
 * The subscription flag in the default preferences ("Subscribed"), as the purchase checks leave
 * it.
 */
class BillingRepositoryImpl(private val context: Context) : BillingRepository {

    override fun isEnableAd(logger: MyLogger?): Boolean {
        val subscribed = isSubscribed()
        logger?.dd { "subscribed[$subscribed]" }
        return !subscribed
    }

    override fun isSubscribed(): Boolean {
        // The !! holds because the constructor's context is non-null, and PrefUtil returns null
        // only for a null context.
        return PrefUtil.getSharedPreferences(context)!!.getBoolean(KEY_SUBSCRIBED, false)
    }

    override fun saveSubscribedFlagToPreferences(purchase: Purchase?) {
        // apply writes to disk in the background, but a later isSubscribed in the same process
        // already sees the new value.
        PrefUtil.getSharedPreferences(context)!!.edit()
            .putBoolean(KEY_SUBSCRIBED, purchase != null)
            .apply()
    }

    companion object {
        private const val KEY_SUBSCRIBED = "Subscribed"
    }
}
