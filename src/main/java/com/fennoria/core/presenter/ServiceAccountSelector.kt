/*
 * Picks the account a compose screen should start with. It checks the repository's accounts for
 * five service types, and counts Twitter only when the detected edition reports full. If more than
 * one of those services is present, it shows an icon menu dialog with one entry per present
 * service. Otherwise it passes that one service's first account straight to the callback. The
 * callback gets null when the dialog is cancelled or when no service matches at all.
 */
package com.fennoria.core.presenter

import android.app.Activity
import android.text.SpannableStringBuilder
import android.widget.Toast
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.CommonResources
import com.fennoria.domain.EditionType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import org.koin.android.ext.android.inject

class ServiceAccountSelector(private val activity: Activity) {
    /**
     * Both dependencies come from Koin through the activity and are resolved lazily, on first use.
     */
    private val accountRepository by activity.inject<AccountRepository>()
    private val editionDetector by activity.inject<EditionDetector>()

    /**
     * Lazy, so the detector is queried at most once per selector, on the first selection call.
     */
    private val edition: EditionType by lazy {
        editionDetector.getEditionType()
    }

    fun selectAccountServiceTypeOrShowSelectDialog(composeLauncher: (TPAccount?) -> Unit) {
        val accounts = accountRepository.accounts
        // In a non-full edition, Twitter accounts are ignored everywhere below. An install holding
        // only Twitter accounts then falls through to the "No Accounts" branch.
        val twitterAccountExist = edition.isFull() && accounts.any { it.serviceType == ServiceType.Twitter }
        val mastodonAccountExist = accounts.any { it.serviceType == ServiceType.Mastodon }
        val misskeyAccountExist = accounts.any { it.serviceType == ServiceType.Misskey }
        val blueskyAccountExist = accounts.any { it.serviceType == ServiceType.Bluesky }
        val taittsuuAccountExist = accounts.any { it.serviceType == ServiceType.Taittsuu }
        // Counts the true flags. Mastodon plus Bluesky gives 2, which is more than 1, so the
        // dialog opens. Mastodon alone gives 1, so the account is picked directly.
        val showDialog = listOf(twitterAccountExist, mastodonAccountExist, misskeyAccountExist, blueskyAccountExist, taittsuuAccountExist).count { it } > 1
        if (showDialog) {
            MyLog.ii("アカウントのサービスが複数あるので選択させる")
            // Entries are added in a fixed order (Twitter, Mastodon, Misskey, Bluesky, Taittsuu),
            // the same order as the direct-pick chain below.
            val builder = activity.createIconAlertDialogBuilderFromIconProvider()
            builder.setTitle(PublicResourceIds.string.select_compose_service_type)
            if (twitterAccountExist) {
                // The icon is loaded at size 26f, the same value used for every service entry.
                val iconTwitterBitmap =
                    DrawableUtil.loadTwitterDrawable(
                        activity.resources,
                        26f
                    )
                val twitterText = SpannableStringBuilder()
                // The label is a leading space carrying the icon drawable span, followed by the
                // service name.
                twitterText.appendWith(" ").drawable(iconTwitterBitmap)
                twitterText.append(" Twitter")
                builder.addMenu(twitterText) {
                    // Only the first account of the chosen service is passed on. Other accounts of
                    // the same service are never offered here.
                    composeLauncher(accounts.first { it.serviceType == ServiceType.Twitter })
                }
            }
            if (mastodonAccountExist) {
                val iconMastodonBitmap =
                    DrawableUtil.loadMastodonDrawable(
                        activity.resources,
                        26f
                    )
                val mastodonText = SpannableStringBuilder()
                mastodonText.appendWith(" ").drawable(iconMastodonBitmap)
                mastodonText.append(" Mastodon")
                builder.addMenu(mastodonText) {
                    composeLauncher(accounts.first { it.serviceType == ServiceType.Mastodon })
                }
            }
            if (misskeyAccountExist) {
                val iconMisskeyBitmap =
                    DrawableUtil.loadMisskeyDrawable(
                        activity.resources,
                        26f
                    )
                val misskeyText = SpannableStringBuilder()
                misskeyText.appendWith(" ").drawable(iconMisskeyBitmap)
                misskeyText.append(" Misskey")
                builder.addMenu(misskeyText) {
                    composeLauncher(accounts.first { it.serviceType == ServiceType.Misskey })
                }
            }
            if (blueskyAccountExist) {
                val iconBlueskyDrawable =
                    DrawableUtil.loadBlueskyDrawable(
                        activity.resources,
                        26f
                    )
                val blueskyText = SpannableStringBuilder()
                blueskyText.appendWith(" ").drawable(iconBlueskyDrawable)
                blueskyText.append(" Bluesky")
                builder.addMenu(blueskyText) {
                    composeLauncher(accounts.first { it.serviceType == ServiceType.Bluesky })
                }
            }
            if (taittsuuAccountExist) {
                val iconTaittsuuDrawable =
                    DrawableUtil.loadTaittsuuDrawable(
                        activity.resources,
                        26f
                    )
                val taittsuuText = SpannableStringBuilder()
                taittsuuText.appendWith(" ").drawable(iconTaittsuuDrawable)
                taittsuuText.append(" タイッツー")
                builder.addMenu(taittsuuText) {
                    composeLauncher(accounts.first { it.serviceType == ServiceType.Taittsuu })
                }
            }
            // The cancel button and the cancel listener both send null, so the caller is told
            // there is no account either way.
            builder.setNegativeButton(CommonResources.string.common_cancel) {
                MyLog.ii("キャンセルされた")
                composeLauncher(null)
            }
            builder.setOnCancelListener {
                MyLog.ii("キャンセルされた")
                composeLauncher(null)
            }
            builder.show()
        } else if (twitterAccountExist) {
            composeLauncher(accounts.first { it.serviceType == ServiceType.Twitter })
        } else if (mastodonAccountExist) {
            composeLauncher(accounts.first { it.serviceType == ServiceType.Mastodon })
        } else if (misskeyAccountExist) {
            composeLauncher(accounts.first { it.serviceType == ServiceType.Misskey })
        } else if (blueskyAccountExist) {
            composeLauncher(accounts.first { it.serviceType == ServiceType.Bluesky })
        } else if (taittsuuAccountExist) {
            composeLauncher(accounts.first { it.serviceType == ServiceType.Taittsuu })
        } else {
            // No counted service is present. A short toast is shown, and null is still passed so
            // the caller always gets a callback.
            MyLog.ee("アカウントがないので何もできない")
            Toast.makeText(activity, "No Accounts", Toast.LENGTH_SHORT).show()
            composeLauncher(null)
        }
    }
}
