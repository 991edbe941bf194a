package com.fennoria.shared_api

import androidx.activity.ComponentActivity

/**
 * The monthly subscription: whether it is bought, and the purchase flow.
 */
interface BillingDelegate {

    val monthlyProductId: String

    var subscribedMonthlyPack: Boolean

    var isBillingClientConnected: Boolean

    /**
     * Connects to the billing service and checks the purchases; onSubscriptionUpdated receives
     * whether the monthly pack is subscribed.
     */
    fun prepareBillingClient(activity: ComponentActivity, onSubscriptionUpdated: (Boolean) -> Unit)

    suspend fun launchPurchaseDialog(activity: ComponentActivity, onPurchased: () -> Unit)
}
