package com.fennoria.shared_api

import androidx.activity.ComponentActivity
import com.android.billingclient.api.ProductDetails

/**
 * The monthly subscription: whether it is bought, and the purchase flow.
 */
interface BillingDelegate {

    val monthlyProductId: String

    val subscribedMonthlyPack: Boolean

    var isBillingClientConnected: Boolean

    /**
     * Connects to the billing service and checks the purchases; onSubscriptionUpdated receives
     * whether the monthly pack is subscribed.
     */
    fun prepareBillingClient(activity: ComponentActivity, onSubscriptionUpdated: (Boolean) -> Unit)

    /**
     * The monthly product's details from the store; null when the store has none.
     */
    suspend fun getProductDetails(activity: ComponentActivity): ProductDetails?

    suspend fun launchPurchaseDialog(activity: ComponentActivity, onPurchased: () -> Unit)
}
