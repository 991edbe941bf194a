package com.fennoria.ads

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.fennoria.common.util.CoroutineTarget
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import jp.quasatro.util.MyLogger

/**
 * The main screen's banner: one AdView in the ad area the screen uses (top or bottom), loaded once
 * the first page is shown. The ad SDK answers no ad here; the last answer is kept for the
 * additional ad info.
 */
class AdDelegate(private val logger: MyLogger) {

    private var adView: AdView? = null

    var additionalAdInfo: String = ""
        private set

    fun createAdView(
        activity: Activity,
        lifecycle: Lifecycle,
        isEnableAd: Boolean,
        adArea: ViewGroup,
        coroutineTarget: CoroutineTarget
    ) {
        if (!isEnableAd) {
            return
        }
        val view = AdView(activity).apply {
            adSize = AdSize(320, 50)
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    logger.dd { "onAdLoaded" }
                    additionalAdInfo = "AdMob: loaded"
                }

                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    logger.dd { "onAdFailedToLoad: $loadError" }
                    additionalAdInfo = "AdMob: error ${loadError.code}"
                }
            }
        }
        adView = view
        moveAdViewTo(adArea)

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                adView = null
            }
        })
    }

    /**
     * The ad area may have moved (the bottom toolbar turned transparent): the banner follows it.
     */
    fun onStart(activity: Activity, adArea: ViewGroup) {
        moveAdViewTo(adArea)
    }

    fun onFennoRiaPageLoaded() {
        adView?.loadAd(AdRequest.Builder().build())
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        logger.dd { "hasFocus[$hasFocus]" }
    }

    fun updateAdVisibilityByRotation(activity: Activity, isEnableAd: Boolean, newConfig: Configuration, adArea: ViewGroup) {
        adArea.visibility = if (isEnableAd) View.VISIBLE else View.GONE
    }

    private fun moveAdViewTo(adArea: ViewGroup) {
        val view = adView ?: return
        if (view.parent === adArea) {
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        adArea.addView(view)
    }
}
