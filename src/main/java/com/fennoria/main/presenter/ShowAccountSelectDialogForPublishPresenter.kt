/*
 * Decides from the edition which services may be posted to, shows an account picker limited to
 * those services, and turns the chosen account into a compose-screen Intent. In show, the edition
 * maps to a service list first. An empty list ends the call with onDismiss and no dialog.
 * Otherwise MainUseCaseProvider shows the picker, and its selection callback picks an
 * ActivityProvider factory by service type before handing the Intent to onAccountSelected. Both
 * collaborators come from Koin lazily.
 */
package com.fennoria.main.presenter

import android.content.Intent
import androidx.activity.ComponentActivity
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EditionType
import com.fennoria.domain.ServiceType
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowAccountSelectDialogForPublishPresenter(
    private val activity: ComponentActivity,
    private val logger: MyLogger,
    private val editionType: EditionType,
) : KoinComponent {

    /**
     * Resolved from Koin on first use, so the Koin graph must already hold a MainUseCaseProvider
     * by the time show runs.
     */
    private val mainUseCaseProvider: MainUseCaseProvider by inject()
    private val activityProvider: ActivityProvider by inject()

    fun show(
        currentTabAccountIdWIN: AccountIdWIN,
        onAccountSelected: (Intent) -> Unit,
        onDismiss: () -> Unit,
    ) {
        // 投稿可能なサービスを設定
        val types = when (editionType) {
            // Light and ついぺんリサーチ both yield an empty list, which makes show return at the isEmpty
            // check below.
            EditionType.Light -> {
                listOf()
            }

            EditionType.たいぺん -> {
                listOf(ServiceType.Taittsuu)
            }

            EditionType.ぞーぺん -> {
                listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky)
            }

            // The Full editions are the only ones whose list includes Twitter.
            EditionType.FullFree,
            EditionType.FullPremium,
            EditionType.FullKindle,
                -> {
                listOf(ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky, ServiceType.Twitter)
            }

            EditionType.ついぺんリサーチ -> {
                listOf()
            }
        }
        // When no service is allowed, the picker is never shown and onDismiss is the only callback
        // the caller receives.
        if (types.isEmpty()) {
            logger.dd { "投稿可能なアカウントなし" }
            onDismiss()
            return
        }

        val message = activity.getString(R.string.mastodon_replace_keyword_toots_notes_posts)
        // The current tab's account and the edition's service list are passed along, and the
        // provider decides which account comes back through onSelected.
        mainUseCaseProvider.showAccountSelectDialog(
            activity = activity,
            initialAccountIdWIN = currentTabAccountIdWIN,
            limitToServiceTypeList = types,
            title = message,
            onDismiss = {
                onDismiss()
            },
            onSelected = { account ->
                val intent = when (account.serviceType) {
                    // Twitter is the only branch that passes account.accountId rather than
                    // account.accountIdWIN.
                    ServiceType.Twitter -> {
                        activityProvider.createTweetComposeActivityIntent(activity, account.accountId)
                    }

                    ServiceType.Mastodon -> {
                        activityProvider.createTootComposeActivityIntent(activity, account.accountIdWIN)
                    }

                    ServiceType.Misskey -> {
                        activityProvider.createNoteComposeActivityIntent(activity, account.accountIdWIN)
                    }

                    ServiceType.Taittsuu -> {
                        activityProvider.createTaiitsuComposeActivityIntent(activity, account.accountIdWIN)
                    }

                    ServiceType.Bluesky -> {
                        activityProvider.createBlueskyPostComposeActivityIntent(activity, account.accountIdWIN)
                    }
                }
                onAccountSelected(intent)
            },
        )
    }
}
