/*
 * Keeps a monthly-subscription flag in sync with the Play Billing client. prepareBillingClient
 * builds and connects the client. When setup returns OK, checkPurchases queries owned
 * subscriptions and updates both the flag and the repository's saved state. launchPurchaseDialog
 * gets details through getProductDetails, starts the purchase flow with the first offer's token,
 * and hangs a one-shot callback on the shared purchase listener. That listener sets the flag,
 * acknowledges the purchase and fires its callbacks when a purchased item matching
 * monthlyProductId arrives. prepareBillingClient must run first, because every other path reads
 * the lateinit billingClient.
 */
package com.fennoria.billing_repository_impl

import android.app.Activity
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.billing_repository_api.BillingRepositoryUtil
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_api.BillingDelegate
import jp.quasatro.util.MyLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * monthlyProductId is the only product id matched in queries, the listener and the purchase flow.
 */
class BillingDelegateImpl(

    override val monthlyProductId: String,

    ) : BillingDelegate, KoinComponent {
    /**
     * Becomes true from the listener, checkPurchases or an ITEM_ALREADY_OWNED launch result. Only
     * checkPurchases sets it back to false, and only when the repository reported subscribed but
     * no matching purchase was found.
     */
    override var subscribedMonthlyPack = false
        private set

    /**
     * Assigned in prepareBillingClient; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Written only by the connection listener: true after an OK setup, false on disconnect.
     */
    override var isBillingClientConnected = false

    /**
     * Resolved lazily through Koin on first access.
     */
    private val billingRepository: BillingRepository by inject()

    // for Logging
    private val logger: MyLogger = MyLogger("")

    /**
     * 購入イベントリスナー
     *
     * 購入成功時にPurchaseが返信される
     */
    private val mPurchasesUpdatedListener = object : PurchasesUpdatedListener {
        // Both lateinit fields are assigned in prepareBillingClient before the client is built
        // with this listener.
        lateinit var activityRef: WeakReference<Activity>
        lateinit var onSubscriptionUpdated: (Boolean) -> Unit

        override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
            logger.ii("onPurchasesUpdated[${billingResult.responseCode}], [$list]")
            // Non-OK codes and a null list are ignored, so no callback is ever invoked with false
            // from here.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // 正常に購入できた！
                val purchase = list.firstOrNull {
                    // Takes the first entry that contains the product and is PURCHASED, so pending
                    // purchases do not count.
                    it.products.contains(monthlyProductId) && it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                if (purchase != null) {
                    logger.ii("purchased!")
                    subscribedMonthlyPack = true
                    // Acknowledgement is started asynchronously; the callbacks below do not wait
                    // for it.
                    BillingRepositoryUtil.acknowledgedAsync(purchase, billingClient)
                    onSubscriptionUpdated(true)
                    // This is the one-shot callback from launchPurchaseDialog; when it is null,
                    // the safe call skips it.
                    onSubscriptionUpdated2?.invoke(true)
                }
            }
        }

        // launchPurchaseDialog で設定されるコールバック
        var onSubscriptionUpdated2: ((Boolean) -> Unit)? = null
    }

    /**
     * Called from the setup listener once the connection is OK. The query runs on
     * Dispatchers.Default through the suspending queryPurchasesAsync extension.
     */
    private suspend fun checkPurchases(onSubscriptionUpdated: (Boolean) -> Unit) {
        val result = withContext(Dispatchers.Default) {
            val param = QueryPurchasesParams.newBuilder().setProductType("subs").build()
            billingClient.queryPurchasesAsync(param)
        }
        logger.dd { "purchasesResult, code[${result.billingResult.responseCode}], list[${result.purchasesList.joinToString()}]" }

        // 購入済みかチェックする
        val list = result.purchasesList
        val purchase = list.firstOrNull {
            it.products.contains(monthlyProductId) && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }

        // No match clears the saved state only if the repository still reports subscribed; either
        // way the callback receives false.
        if (purchase == null) {
            logger.dd { "IAB: 未購入または定期購入の解除済み(subscribed=$subscribedMonthlyPack)" }
            // Preferencesにフラグ保存済みの場合は、そのフラグをOFFにする
            if (billingRepository.isSubscribed()) {
                logger.ii("IAB: 購入済み -> 解除なので Pref 更新")
                subscribedMonthlyPack = false
                // In this branch null is passed to the repository where a purchase is passed in
                // the subscribed branch.
                billingRepository.saveSubscribedFlagToPreferences(null)
            }
            onSubscriptionUpdated(false)
        } else {
            // 購入済み
            logger.dd { "already purchased[$monthlyProductId]" }
            subscribedMonthlyPack = true
            logger.dd { "save flag" }
            // Preferencesにフラグを保存する
            billingRepository.saveSubscribedFlagToPreferences(purchase)

            onSubscriptionUpdated(true)
        }
    }

    /**
     * 月額課金の詳細をStoreから取得する
     */
    override suspend fun getProductDetails(activity: ComponentActivity): ProductDetails? {
        // query details
        val result = withContext(Dispatchers.IO) {
            // Asks for exactly one product, monthlyProductId, as type "subs".
            val productDetailsParam = QueryProductDetailsParams.Product.newBuilder().setProductId(monthlyProductId).setProductType("subs").build()
            val productDetailsFullParam = QueryProductDetailsParams.newBuilder().setProductList(listOf(
                productDetailsParam
            )).build()

            billingClient.queryProductDetails(productDetailsFullParam)
        }
        logger.dd { "result[${result.billingResult.responseCode}]" }

        // 結果なし判定
        val productDetailsResult = result.productDetailsList
        // A null list shows a toast and returns null. An empty list passes this check and reaches
        // the not-found toast, which then shows size 0.
        if (productDetailsResult == null) {
            Toast.makeText(activity, "no details...", Toast.LENGTH_SHORT).show()
            return null
        }
        logger.ii("productDetailsList[${productDetailsResult.size}]")

        // 対象の商品ID絞り込み
        val productDetails = productDetailsResult.firstOrNull { it.productId == monthlyProductId }

        // 対象の商品IDが見つからないときのエラー
        if (productDetails == null) {
            // For example, if two other products come back, the toast reads "Product not
            // found...(2, <id>)".
            Toast.makeText(activity, "Product not found...(${productDetailsResult.size}, $monthlyProductId)", Toast.LENGTH_SHORT).show()
            return null
        }

        logger.dd { "offers[${productDetails.subscriptionOfferDetails?.size}]" }
        return productDetails
    }

    /**
     * 課金ダイアログを表示する
     *
     * @param onPurchased 購入が成功したときに呼ばれるコールバック
     */
    override suspend fun launchPurchaseDialog(
        activity: ComponentActivity,
        onPurchased: () -> Unit,
    ) {
        // details
        val productDetails = getProductDetails(activity)
        if (productDetails == null) return
        // Only the first subscription offer's token is used, whatever the number of offers logged
        // below.
        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
        if (offerToken == null) {
            logger.ee("no offerToken")
            return
        }

        // logging
        productDetails.subscriptionOfferDetails?.forEachIndexed { index, offer ->
            logger.dd {
                val offerId = offer.offerId
                val basePlanId = offer.basePlanId
                val phaseCount = offer.pricingPhases.pricingPhaseList.size
                "[$index]: id[$offerId], basePlan[$basePlanId], phases[$phaseCount]"
            }
        }

        // 購入ダイアログ表示
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        )

        // A single product per billing flow.
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        logger.dd { "launchPurchaseDialog[${billingResult.responseCode}]" }
        // ITEM_ALREADY_OWNED counts as success: the flag is set, and onPurchased runs right away
        // without waiting for the listener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 購入済みだった
            subscribedMonthlyPack = true

            // Preferencesにフラグを保存する
            val preferences: SharedPreferences = PrefUtil.sharedPreferences
            val editor = preferences.edit()
            // Writes the "Subscribed" key directly through PrefUtil, not through
            // billingRepository.
            editor.putBoolean("Subscribed", true)
            // apply() writes to disk asynchronously.
            editor.apply()

            onPurchased()
        }

        // 購入の結果を処理する
        mPurchasesUpdatedListener.onSubscriptionUpdated2 = { isPurchased ->
            if (isPurchased) {
                // Cleared after the first success, so later purchase updates do not call this
                // onPurchased again. The callback is registered only after launchBillingFlow
                // returns, including in the already-owned case.
                onPurchased()

                // 処理が終わったので null にする
                mPurchasesUpdatedListener.onSubscriptionUpdated2 = null
            }
        }
    }

    /**
     * Each call builds a new client and replaces the previous one, while reusing the same listener
     * object with the new activity and callback.
     */
    override fun prepareBillingClient(activity: ComponentActivity, onSubscriptionUpdated: (Boolean) -> Unit) {
        // 課金クライアントのセットアップ
        logger.dd { "prepare billing client" }
        // The local weak reference lets the setup callback reach the activity without keeping it
        // alive.
        val activityRef = WeakReference(activity)
        mPurchasesUpdatedListener.activityRef = WeakReference(activity)
        mPurchasesUpdatedListener.onSubscriptionUpdated = onSubscriptionUpdated
        billingClient = BillingClient.newBuilder(activity).
            setListener(mPurchasesUpdatedListener).
            enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).
            build()
        // The connection is asynchronous; this method returns before setup finishes.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logger.dd { "onBillingServiceDisconnected" }
                isBillingClientConnected = false
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logger.dd { "result[${billingResult.responseCode}]" }
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // ConnectionがReadyになったときの処理
                    isBillingClientConnected = true
                    // If the activity has already been collected, the purchase check is skipped.
                    val currentActivity = activityRef.get() ?: return
                    // lifecycleScope cancels the check if the activity is destroyed.
                    currentActivity.lifecycleScope.launch {
                        checkPurchases(onSubscriptionUpdated)
                    }
                }
            }
        })
    }
}
