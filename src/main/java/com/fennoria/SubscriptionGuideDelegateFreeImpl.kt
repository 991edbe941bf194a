package com.fennoria

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.billing_repository_impl.SubscriptionGuideBottomSheetDialogFragment
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.SubscriptionGuideDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch

/**
 * The free edition's subscription guide: the monthly pack's price (from the store's product, empty
 * when the store gives none) in the guide's bottom sheet over the fragment; its trial button starts
 * the purchase.
 */
class SubscriptionGuideDelegateFreeImpl : SubscriptionGuideDelegate {

    override fun showSubscriptionGuide(
        activity: ComponentActivity,
        billingDelegate: BillingDelegate,
        fragment: Fragment,
        logger: MyLogger,
        onStartPurchase: () -> Unit
    ) {
        fragment.lifecycleScope.launch {
            val productDetails = billingDelegate.getProductDetails(activity)
            val priceText = productDetails?.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice.orEmpty()
            logger.dd { "product[${productDetails?.productId}], price[$priceText]" }

            SubscriptionGuideBottomSheetDialogFragment.show(
                fragment,
                priceText,
                onContinueToTrialButtonClicked = onStartPurchase
            )
        }
    }
}
