/*
 * Free-build ad and billing glue for the main FennoRia screen, called from its lifecycle
 * callbacks. Koin injects analytics, the billing delegate and the billing repository. AdDelegate
 * is built lazily on first use. onCreate starts the billing client and hides both ad areas once a
 * subscription is reported. onStart and onConfigurationChanged ask the billing repository whether
 * ads are enabled every time, so a purchase takes effect on the next call.
 */
package com.fennoria

import android.app.Activity
import android.content.res.Configuration
import android.view.View

import androidx.activity.ComponentActivity

import com.fennoria.ads.AdDelegate
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.main.FennoRiaAdDelegate
import com.fennoria.review.ReviewHelper
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.core.C

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import java.lang.ref.WeakReference

internal class FennoRiaAdDelegateFreeImpl : FennoRiaAdDelegate, KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    /**
     * Starts with an empty tag and is replaced by the activity's logger in onCreate.
     */
    private var logger = MyLogger("")

    /**
     * Lazy creation captures whichever logger is current at first access. If an ad method runs
     * before onCreate, AdDelegate keeps the empty-tag logger.
     */
    private val mAdDelegate by lazy {
        AdDelegate(logger)
    }

    override val billingDelegate: BillingDelegate by inject()

    private val billingRepository: BillingRepository by inject()

    override fun getAdditionalAdInfo(): String {
        return mAdDelegate.additionalAdInfo
    }

    override fun onCreateAdView(tp: FennoRia) {
        mAdDelegate.createAdView(tp, tp.lifecycle, isEnableAd, tp.resolveTopOrBottomAdArea(), CoroutineTarget(tp, tp.coroutineContext))
    }

    /**
     * Has no backing field, so every read queries the billing repository again.
     */
    override val isEnableAd: Boolean
        get() = billingRepository.isEnableAd(logger)

    override fun hasSubscription(): Boolean {
        return billingDelegate.subscribedMonthlyPack
    }

    override fun onStart(tp: FennoRia) {
        logger.dd { "" }
        // Read once so that starting ads and positioning the ad area use the same answer.
        val enableAd = isEnableAd
        if (enableAd) {
            mAdDelegate.onStart(tp, tp.resolveTopOrBottomAdArea())
        }
        tp.fixForAdAreaPosition(enableAd)
    }

    override fun onFennoRiaPageLoaded() {
        mAdDelegate.onFennoRiaPageLoaded()
    }

    override fun onCreate(tp: FennoRia) {
        logger = tp.logger
        // The billing callback holds only a weak reference, so it does not keep a finished
        // activity alive. If the activity is already collected, the callback returns without doing
        // anything.
        val weakReferenceOfFennoRia = WeakReference(tp)

        billingDelegate.prepareBillingClient(tp) {
            val tpi = weakReferenceOfFennoRia.get() ?: return@prepareBillingClient

            // A true result means the user is subscribed. Both ad areas are then hidden, and the
            // side menu is told its support area changed.
            if (it) {
                logger.dd { "購読済みなので広告消去" }
                hideAdArea(tpi)
                tpi.viewModel.sideMenuSupportAreaUpdated.call()
            } else {
                logger.dd { "未購読" }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        logger.ddWithElapsedTime({ "[{elapsed}ms] (hasFocus=${if (hasFocus) "true" else "false"})" }, C.sStartedAt)

        mAdDelegate.onWindowFocusChanged(hasFocus)
    }

    private fun hideAdArea(activity: Activity) {
        // Any activity that is not a FennoRia is left untouched.
        if (activity !is FennoRia) {
            return
        }
        val tpb = activity.binding.drawerLayoutArea
        tpb.topAdArea.visibility = View.GONE
        tpb.bottomAdArea.visibility = View.GONE
    }

    override fun onHomeRun(tp: FennoRia) {
        val runCount = tp.viewModel.runCount
        logger.d { "onHomeRun[$runCount]" }

        // A new ReviewHelper is built on each home run, and it decides by itself whether the
        // dialog appears.
        ReviewHelper(tp, logger).showReviewDialogIfNeeded(firebaseAnalytics)
    }

    override fun onConfigurationChanged(tp: FennoRia, newConfig: Configuration) {
        mAdDelegate.updateAdVisibilityByRotation(
            tp,
            isEnableAd,
            newConfig,
            tp.resolveTopOrBottomAdArea()
        )
    }

    override fun showReviewDialogForDebug(activity: ComponentActivity) {
        ReviewHelper(activity, logger).showReviewDialog {
            logger.dd { "done" }
        }
    }
}
