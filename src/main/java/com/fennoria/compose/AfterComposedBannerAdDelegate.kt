/*
 * Shows an optional ad after composing. onSubscribedChanged runs InterstitialAdConditionChecker,
 * and on the first call that passes it initializes MobileAds, sets prepared and builds one h_2
 * view that is kept for reuse. The prepared flag then decides what the two show methods do:
 * showBannerAdConfirmDialogIfPrepared runs the submit callback at once or after a confirmation
 * dialog, and showBannerAdDialogOrFinish finishes at once or shows
 * ShowComposeProgressWithBannerAdDialog with the kept view. The last subscribed value is passed to
 * each progress dialog, while the two menu methods handle debug-only entries.
 */
package com.fennoria.compose

import android.annotation.SuppressLint
import android.content.Intent
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ConfigMode
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.launch
import nc.a_2
import t5.d_2
import t5.g_2
import t5.h_2
import t5.l_2

/**
 * バナー広告デリゲート
 */
class AfterComposedBannerAdDelegate(
    private val activity: ComposeActivityBase,
    private val logger: MyLogger,
) : a_2 {
    companion object {
        const val ADMOB_UNIT_ID_ZONEPANE = "ca-app-pub-0000000000000000/0000000000"
    }

    private var mMainMenu: Menu? = null
    /**
     * Resolved from Koin only on first access, which happens inside the ad listener callbacks.
     */
    private val firebaseAnalytics: FirebaseAnalyticsCompat by lazy {
        getKoin().get<FirebaseAnalyticsCompat>()
    }

    /**
     * Built at most once, by onSubscribedChanged in the same branch that sets prepared, so it is
     * non-null whenever prepared is true; showBannerAdDialogOrFinish relies on that with !!.
     */
    private var adView: h_2? = null
    /**
     * Set to true only once, and never reset here, even when a later onSubscribedChanged call
     * fails the ad check.
     */
    var prepared = false
        private set
    /**
     * Holds the last value given to onSubscribedChanged, and false until the first call.
     */
    private var subscribed = false

    fun onCreate() {
    }

    @SuppressLint("MissingPermission")
    private fun createAdMobAdView(): h_2 {
        return h_2(activity).apply {
            adSize = g_2.m
            adUnitId = ADMOB_UNIT_ID_ZONEPANE

            // AdRequestの作成
            val adRequest = AdRequest.Builder().c()
            // ロード開始
            b(adRequest)

            // Every callback logs. Load failure, click and impression are also sent to Firebase
            // Analytics as select-item paths.
            adListener = object : d_2() {
                override fun onAdLoaded() {
                    logger.dd("onAdLoaded")
                }

                override fun onAdFailedToLoad(loadAdError: l_2) {
                    logger.dd("onAdFailedToLoad: $loadAdError")
                    // The value of loadAdError.a() becomes the last path segment, so each distinct
                    // value gets its own event path.
                    firebaseAnalytics.selectItem("/ad_event/AdMob/error/${loadAdError.a()}")
                }

                override fun onAdOpened() {
                    logger.dd("onAdOpened")
                }

                override fun onAdClicked() {
                    logger.dd("onAdClicked")
                    firebaseAnalytics.selectItem("/ad_event/AdMob/clicked")
                }

                override fun onAdClosed() {
                    logger.dd("onAdClosed")
                }

                override fun onAdImpression() {
                    logger.dd("onAdImpression")
                    firebaseAnalytics.selectItem("/ad_event/AdMob/impression")
                }
            }
        }
    }

    /**
     * The debug entry builds a fresh h_2 each time instead of reusing adView, and it passes null
     * as the draft key. It returns false for every other item so the caller can handle them.
     */
    fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_debug_show_banner_ad) {
            val adView = createAdMobAdView()
            ShowComposeProgressWithBannerAdDialog(activity, null, adView, subscribed)
                .showProgressDialog {
                    logger.dd("closed")
                }
            return true
        }
        return false
    }

    /**
     * Each run block looks up one item by id. The submit-count and banner-ad items appear only
     * when TkConfig.debugMode is set, and the show-ad item is always hidden.
     */
    fun onPrepareOptionsMenu(menu: Menu) {
        mMainMenu = menu

        run {
            val menuItem = menu.findItem(R.id.menu_debug_submit_count)
            if (TkConfig.debugMode) {
                menuItem.icon = TPIcons.checkIconWithDefaultColor.toDrawable(activity)
                val text = SpannableStringBuilder()
                // For example, a count of 3 gives "DEBUG:投稿回数=3回" at 0.8 size, followed by the
                // target date in parentheses at 0.7 size.
                text.appendWith("DEBUG:投稿回数=" + TPConfig.dailySubmitCount.countOfDay.value + "回")
                    .relativeSize(0.8f)
                text.appendWith("(" + TPConfig.dailySubmitCount.targetDate.value + ")")
                    .relativeSize(0.7f)
                menuItem.title = text
                menuItem.isVisible = true
            } else {
                // 非表示
                menuItem.isVisible = false
            }
        }

        run {
            val menuItem = menu.findItem(R.id.menu_debug_show_ad)
            menuItem.isVisible = false
        }

        run {
            val menuItem = menu.findItem(R.id.menu_debug_show_banner_ad)
            if (TkConfig.debugMode) {
                menuItem.icon = TPIcons.adFree.toDrawable(activity)
                val text = SpannableStringBuilder()
                text.appendWith("DEBUG:投稿後バナー広告表示").relativeSize(0.8f)
                menuItem.title = text
                menuItem.isVisible = true
            } else {
                // 非表示
                menuItem.isVisible = false
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun onSubscribedChanged(subscribed: Boolean) {
        this.subscribed = subscribed

        // A new checker is built on every call. Only the enabled branch changes any state, so
        // later disabled calls leave an existing preparation in place.
        if (InterstitialAdConditionChecker(logger).isEnabledAd(subscribed)) {
            logger.dd("広告表示条件を満たしているので広告準備")
            if (!prepared) {
                // 初回表示準備
                prepared = true
                MobileAds.initialize(activity)
            }
            // This null check stops a repeated enabled call from building and loading a second
            // view.
            if (adView == null) {
                // 広告読み込み
                adView = createAdMobAdView()
            }
        } else {
            logger.dd("広告表示条件を満たしていないので広告無効")
        }
    }

    // 状況に応じてバナー広告を出す
    fun showBannerAdConfirmDialogIfPrepared(submitLogic: () -> Unit) {
        // Without preparation the callback runs synchronously. Otherwise it runs only when OK is
        // pressed, since no other button is given an action.
        if (!prepared) {
            // 広告なし
            submitLogic()
        } else {
            // 必要な場合のみ広告の確認ダイアログを出す
            createIconAlertDialogBuilderFromIconProvider(activity).apply {
                setAppIcon()
                setTitle(com.fennoria.public_resource.R.string.write_view_finish_confirm_title)
                val text = SpannableStringBuilder()
                text.append(activity.getString(com.fennoria.public_resource.R.string.after_compose_ad_notice_message))
                setMessage(text)
                setPositiveButton(com.fennoria.common.R.string.common_ok) {
                    submitLogic()
                }
                show()
            }
        }
    }

    // 必要な場合にバナー広告を出す
    fun showBannerAdDialogOrFinish(draftKey: Long, doFinish: () -> Unit) {
        if (!prepared) {
            // 広告なし
            doFinish()
        } else {
            // 必要な場合のみ広告表示
            activity.lifecycleScope.launch {
                // Launched in the activity's lifecycleScope with the draft key. The Boolean passed
                // back by the dialog decides whether the config screen opens.
                ShowComposeProgressWithBannerAdDialog(activity, draftKey, adView!!, subscribed)
                    .showProgressDialog {
                        logger.dd("onSuccess: showSubsIntroduction[$it]")
                        doFinish()
                        // The config activity in ConfigMode.AD is started only after doFinish has
                        // already run, and only when the dialog reports true.
                        if (it) {
                            val intent: Intent = activity.activityProvider.createConfigActivityIntent(activity, ConfigMode.AD)
                            activity.startActivity(intent)
                        }
                    }
            }
        }
    }
}
