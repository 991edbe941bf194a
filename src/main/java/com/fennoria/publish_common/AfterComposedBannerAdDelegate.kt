/*
 * Manages an AdMob medium-rectangle banner that is shown around submitting a composed post.
 * onSubscribedChanged asks InterstitialAdConditionChecker whether ads apply. If they do, it
 * initializes MobileAds once, sets prepared and creates the cached adView. Afterwards,
 * showBannerAdConfirmDialogIfPrepared asks for confirmation before submitting, and
 * showBannerAdDialogOrFinish shows the cached ad in a progress dialog before finishing; while not
 * prepared, both just run their callback. onPrepareOptionsMenu and onMenuItemSelected expose
 * debug-only menu items, one of which shows a fresh banner on demand.
 */
package com.fennoria.publish_common

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.R as CommonResources
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import com.fennoria.public_resource.R as PublicResourceIds
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class AfterComposedBannerAdDelegate(
    private val activity: ComposeActivityBase,
    private val logger: MyLogger,
) : KoinComponent {

    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    @SuppressLint("MissingPermission")
    private fun createAdMobAdView(): AdView {
        // Each call makes a new AdView with the fixed unit ID and starts loading it at once. The
        // debug menu gets a fresh view every time, unlike the cached adView.
        val adMobBannerView = AdView(activity).apply {
            adSize = AdSize.MEDIUM_RECTANGLE
            adUnitId = ADMOB_UNIT_ID_ZONEPANE
            // Start loading the ad in the background.
            loadAd(AdRequest.Builder().build())
            // Clicks, impressions and load failures are sent to analytics as selectItem paths. For
            // example, failure code 3 becomes "/ad_event/AdMob/error/3".
            adListener = object : AdListener() {
                override fun onAdClicked() {
                    logger.dd { "onAdClicked" }
                    firebaseAnalytics.selectItem("/ad_event/AdMob/clicked")
                }

                override fun onAdClosed() {
                    logger.dd { "onAdClosed" }
                }

                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    logger.dd { "onAdFailedToLoad: $loadError" }
                    firebaseAnalytics.selectItem("/ad_event/AdMob/error/${loadError.code}")
                }

                override fun onAdImpression() {
                    logger.dd { "onAdImpression" }
                    firebaseAnalytics.selectItem("/ad_event/AdMob/impression")
                }

                override fun onAdLoaded() {
                    logger.dd { "onAdLoaded" }
                }

                override fun onAdOpened() {
                    logger.dd { "onAdOpened" }
                }
            }
        }
        return adMobBannerView
    }

    /**
     * The last value passed to onSubscribedChanged. It stays false until that call and is
     * forwarded to the banner dialogs.
     */
    private var subscribed = false

    fun onCreate() {
    }

    private var mMainMenu: Menu? = null

    fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_debug_show_banner_ad -> {
                // This debug path ignores prepared, passes no draft key and builds its own AdView.
                // The close callback only logs.
                ShowComposeProgressWithBannerAdDialog(activity, null, createAdMobAdView(), subscribed).showProgressDialog {
                    logger.dd { "closed" }
                }
                // Returns true to consume the item; any other ID returns false so the caller can
                // handle it.
                true
            }
            else -> false
        }
    }

    /**
     * Set to true only in onSubscribedChanged when ads are enabled, and never reset here. Both
     * dialog entry points branch on it.
     */
    var prepared = false
        private set

    fun onPrepareOptionsMenu(menu: Menu) {
        mMainMenu = menu

        val submitCountMenuItem = menu.findItem(R.id.menu_debug_submit_count)
        // In debug mode the item title shows today's submit count at 0.8 relative size, followed
        // by its target date at 0.7 relative size.
        if (TkConfig.debugMode) {
            submitCountMenuItem.icon = TPIcons.checkIconWithDefaultColor.toDrawable(activity)
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.appendWith("DEBUG:投稿回数=${TPConfig.dailySubmitCount.countOfDay.value}回").relativeSize(0.8f)
            spannableStringBuilder.appendWith("(${TPConfig.dailySubmitCount.targetDate.value})").relativeSize(0.7f)
            submitCountMenuItem.title = spannableStringBuilder
            submitCountMenuItem.isVisible = true
        } else {
            submitCountMenuItem.isVisible = false
        }
        // This debug item is hidden in every mode.
        menu.findItem(R.id.menu_debug_show_ad).isVisible = false

        val showBannerMenuItem = menu.findItem(R.id.menu_debug_show_banner_ad)
        if (TkConfig.debugMode) {
            showBannerMenuItem.icon = TPIcons.adFree.toDrawable(activity)
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.appendWith("DEBUG:投稿後バナー広告表示").relativeSize(0.8f)
            showBannerMenuItem.title = spannableStringBuilder
            showBannerMenuItem.isVisible = true
        } else {
            showBannerMenuItem.isVisible = false
        }
    }

    @SuppressLint("MissingPermission")
    fun onSubscribedChanged(subscribed: Boolean) {
        this.subscribed = subscribed
        val enabledAd = InterstitialAdConditionChecker(logger).isEnabledAd(subscribed)
        if (enabledAd) {
            logger.dd { "広告表示条件を満たしているので広告準備" }

            // AdMob
            if (!prepared) {
                // The guard keeps MobileAds.initialize to at most once per delegate, even when the
                // subscription state is reported repeatedly.
                prepared = true
                MobileAds.initialize(activity)
            }

            // The ad view is created once and reused. A later call with ads disabled leaves
            // prepared and adView as they were.
            if (adView == null) {
                adView = createAdMobAdView()
            }
        } else {
            logger.dd { "広告表示条件を満たしていないので広告無効" }
        }
    }

    fun showBannerAdConfirmDialogIfPrepared(submitLogic: () -> Unit) {
        // When prepared, submitLogic runs only from the positive button, so closing the dialog any
        // other way does not submit.
        if (prepared) {
            val builder = activity.createIconAlertDialogBuilderFromIconProvider().apply {
                setAppIcon()
                setTitle(PublicResourceIds.string.write_view_finish_confirm_title)

                val spannableStringBuilder = SpannableStringBuilder()
                spannableStringBuilder.append(activity.getString(PublicResourceIds.string.after_compose_ad_notice_message))
                setMessage(spannableStringBuilder)
                setPositiveButton(CommonResources.string.common_ok) {
                    submitLogic()
                }
            }

            builder.show()
        } else {
            submitLogic()
        }
    }

    fun showBannerAdDialogOrFinish(draftKey: Long, doFinish: () -> Unit) {
        // prepared and adView are set in the same branch of onSubscribedChanged, so when prepared
        // is true adView is non-null. The non-null assertion below relies on this.
        if (prepared) {
            activity.lifecycleScope.launch {
                ShowComposeProgressWithBannerAdDialog(activity, draftKey, adView!!, subscribed).showProgressDialog {
                    logger.dd { "onSuccess: showSubsIntroduction[$it]" }
                    // doFinish runs before the config screen is opened in AD mode.
                    doFinish()
                    if (it) {
                        // サブスクへのボタンが押された場合
                        val intent = activity.activityProvider.createConfigActivityIntent(activity, ConfigMode.AD)
                        activity.startActivity(intent)
                    }
                }
            }
        } else {
            doFinish()
        }
    }

    companion object {
        /**
         * The ad unit ID used by every AdView this class creates.
         */
        const val ADMOB_UNIT_ID_ZONEPANE = "ca-app-pub-0000000000000000/0000000000"
    }

    /**
     * Cached banner created by onSubscribedChanged. It is null until ads are first enabled.
     */
    private var adView: AdView? = null
}
