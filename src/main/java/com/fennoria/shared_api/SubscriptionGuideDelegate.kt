package com.fennoria.shared_api

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import jp.quasatro.util.MyLogger

/**
 * Shows what the subscription offers, with a button that starts the purchase (onStartPurchase is
 * called then).
 */
interface SubscriptionGuideDelegate {

    fun showSubscriptionGuide(
        activity: ComponentActivity,
        billingDelegate: BillingDelegate,
        fragment: Fragment,
        logger: MyLogger,
        onStartPurchase: () -> Unit
    )
}
