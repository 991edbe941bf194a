// Stand-in for the Google Play Billing client: its Kotlin suspend extensions and their results.
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    val result = queryPurchases(params.productType)
    return PurchasesResult(result.billingResult, result.purchasesList)
}

/**
 * Every product asked for is found, with no offer that can be bought.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    return ProductDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        params.productList.map { ProductDetails(it.productId) },
    )
}
