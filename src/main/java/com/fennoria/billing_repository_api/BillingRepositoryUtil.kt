package com.fennoria.billing_repository_api

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import jp.quasatro.util.MyLog

object BillingRepositoryUtil {
    /**
     * Acknowledges a purchased item that is not yet acknowledged; Google Play refunds purchases
     * left unacknowledged. The result arrives later and is only logged.
     */
    fun acknowledgedAsync(purchase: Purchase, billingClient: BillingClient) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) {
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            MyLog.dd("acknowledged: responseCode[${billingResult.responseCode}]")
        }
    }
}
