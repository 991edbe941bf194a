/*
 * Shows a menu dialog with two paid options: one opens a Play Store listing through an ACTION_VIEW
 * intent, and the other hands off to the injected subscription guide. Both collaborators are
 * resolved through Koin on first use. The billing client is prepared each time the menu opens, so
 * the guide gets a delegate that has already started preparing.
 */
package com.fennoria

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.fennoria.config_api.CampaignPresenter
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.SubscriptionGuideDelegate
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CampaignPresenterFreeImpl : CampaignPresenter, KoinComponent {
    private val billingDelegate: BillingDelegate by inject()
    private val subscriptionGuideDelegate: SubscriptionGuideDelegate by inject()
    private val logger by lazy { MyLogger("") }

    override fun showMenu(activity: ComponentActivity, purchased: Boolean) {
        // The callback only logs the subscription state it receives, and the dialog is built right
        // away without waiting for it.
        billingDelegate.prepareBillingClient(activity) {
            MyLog.dd("subscribed: $it")
        }
        createIconAlertDialogBuilderFromIconProvider(activity).apply {
            setTitle(R.string.config_adfree_category)
            setIcon(TPIcons.adFree.toDrawable(activity))
            addMenu(MenuIcon(TPIcons.cart), R.string.config_premium_title) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.fennoria.premium"),
                    ),
                )
            }
            addMenu(MenuIcon(TPIcons.cart), R.string.config_adfree_pack_title) {
                showFreeSubscriptionGuide(activity)
            }
            create().show()
        }
    }

    override fun showCampaign(activity: ComponentActivity, purchased: Boolean, appRestartAction: () -> Unit) {
    }

    private fun showFreeSubscriptionGuide(activity: ComponentActivity) {
        // Precondition: activity must implement FennoRiaInterface, or the cast throws. It must
        // also have a current fragment, because the !! throws on null.
        val currentFragment = (activity as FennoRiaInterface).getCurrentFragmentAs(Fragment::class.java)
        // The same billingDelegate that showMenu prepared is passed on here, together with the
        // logger that the start callback writes to.
        subscriptionGuideDelegate.showSubscriptionGuide(activity, billingDelegate, currentFragment!!, logger) {
            logger.dd { "課金開始" }
        }
    }
}
