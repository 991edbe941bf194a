/*
 * Supplies analytics by wrapping the FirebaseAnalytics instance for the given context in
 * FirebaseAnalyticsCompatInstance, so callers depend only on the FirebaseAnalyticsCompat type.
 */
package com.fennoria

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.main.FirebaseAnalyticsInstanceProvider
import com.fennoria.main.util.FirebaseAnalyticsCompatInstance

class FirebaseAnalyticsInstanceProviderFreeImpl : FirebaseAnalyticsInstanceProvider {
    override fun getInstance(context: Context): FirebaseAnalyticsCompat {
        val instance = FirebaseAnalytics.getInstance(context)
        return FirebaseAnalyticsCompatInstance(instance)
    }
}
