/*
 * Decides whether a login flow for adding or re-authenticating an account may start, by comparing
 * the caller's account count with the limit for the current edition. Below the limit, it posts a
 * LoginType to the view model's onboarding event. At or above the limit, it shows either a toast
 * or the subscription guide, depending on the edition, and returns without posting anything. The
 * subscription guide delegate is resolved through Koin.
 */
package com.fennoria.main_usecase_impl.usecase

import android.widget.Toast

import androidx.fragment.app.Fragment

import com.fennoria.core.FennoRiaInterface
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_api.LoginType
import com.fennoria.shared_api.SubscriptionGuideDelegate
import com.fennoria.shared_api.FennoRiaEdition

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class AddAccountPresenter(
    private val tp: FennoRiaInterface,
) : KoinComponent {
    /**
     * Resolved by Koin on first access, which only happens in the three NoSubscription branches
     * that open the guide.
     */
    private val subscriptionGuideDelegate: SubscriptionGuideDelegate by inject()

    private val logger = MyLogger("")

    /**
     * The limit check also applies when reauth is true. With a maximum of 3 and accountCount 3,
     * even a re-authentication is blocked.
     */
    fun addAccount(
        accountCount: Int,
        reauth: Boolean,
    ) {
        val fennoRiaEdition = tp.fennoRiaEdition
        val accountCountMax = tp.mainUseCaseProvider.getAccountCountMax(fennoRiaEdition)
        logger.dd { "$fennoRiaEdition: accountCount[$accountCount], accountCountMax[$accountCountMax]" }

        // For example, with a maximum of 3, a count of 2 continues to the login screen, while a
        // count of 3 or more takes this branch.
        if (accountCount >= accountCountMax) {
            // アカウント数オーバー
            when (fennoRiaEdition) {
                FennoRiaEdition.FreeNoSubscription -> {
                    // サブスクリプションなし
                    Toast.makeText(
                        tp,
                        PublicResourceR.string.over_account_count_not_subscription,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // These editions get a toast that the limit has been reached within their current
                // plan.
                FennoRiaEdition.FreeWithSubscription,
                FennoRiaEdition.PremiumWithSubscription,
                FennoRiaEdition.Kindle,
                FennoRiaEdition.KindleLimited,
                FennoRiaEdition.Light,
                FennoRiaEdition.TaiPane,
                FennoRiaEdition.ResearchWithSubscription,
                FennoRiaEdition.ZonePaneWithSubscription,
                -> {
                    Toast.makeText(
                        tp,
                        PublicResourceR.string.over_account_count_in_subscription,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // The !! throws if no current Fragment is available, so this branch needs one to
                // be showing.
                FennoRiaEdition.PremiumNoSubscription -> {
                    // サブスクリプションなし
                    subscriptionGuideDelegate.showSubscriptionGuide(
                        tp,
                        tp.billingDelegate,
                        tp.getCurrentFragmentAs(Fragment::class.java)!!,
                        logger,
                    ) {
                        // The start callback only logs; nothing else happens here when a purchase
                        // begins.
                        logger.dd { "課金開始" }
                    }
                }
                // Same handling as PremiumNoSubscription, including the need for a current
                // Fragment.
                FennoRiaEdition.ZonePaneNoSubscription -> {
                    // サブスクリプションなし
                    subscriptionGuideDelegate.showSubscriptionGuide(
                        tp,
                        tp.billingDelegate,
                        tp.getCurrentFragmentAs(Fragment::class.java)!!,
                        logger,
                    ) {
                        logger.dd { "課金開始" }
                    }
                }
                // Same handling as the other NoSubscription editions.
                FennoRiaEdition.ResearchNoSubscription -> {
                    // サブスクリプションなし
                    subscriptionGuideDelegate.showSubscriptionGuide(
                        tp,
                        tp.billingDelegate,
                        tp.getCurrentFragmentAs(Fragment::class.java)!!,
                        logger,
                    ) {
                        logger.dd { "課金開始" }
                    }
                }
            }
            // Returning here ensures that no login event is posted once the limit is reached.
            return
        }

        // ログイン画面を開く
        val loginType =
            if (reauth) {
                LoginType.Reauth
            } else {
                LoginType.AddAccount
            }
        // The login screen is opened by whoever observes this event in the view model, not by a
        // direct call from here.
        tp.viewModel.startOnboardingLoginActivityEvent.value = loginType
    }
}
