/*
 * Builds main-activity intents for Taittsuu notification, reply and search panes and starts them
 * through the caller's activity-result launchers, so the results go back to the caller. Every
 * intent carries the same account id, bound to the Taittsuu instance.
 */
package com.fennoria.core_taittsuu.presenter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.createMainActivityIntentByPaneType
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Opens Taittsuu panes as new main-activity screens for the account tabAccountId.
 */
class LaunchTaiMainActivityPresenter(
    private val context: Context,
    tabAccountId: AccountId,
    private val logger: MyLogger,
    private val timelineLauncher: ActivityResultLauncher<Intent>,
    private val replyActivityLauncher: ActivityResultLauncher<Intent>,
) : KoinComponent {
    /**
     * The FennoRiaInterface is passed as the Context too, and it supplies the logger and both
     * launchers.
     */
    constructor(tp: FennoRiaInterface, tabAccountId: AccountId)
            : this(tp, tabAccountId, tp.logger, tp.timelineLauncher, tp.replyActivityLauncher)

    private val activityProvider: ActivityProvider by inject()

    /**
     * Computed once at construction; every pane opened here targets this account on the Taittsuu
     * instance.
     */
    private val tabAccountIdWIN = tabAccountId.withInstance(InstanceName.taittsuu)

    fun showNotifications() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.TAI_NOTIFICATIONS)
        // Notifications and replies go through the reply launcher, as for the other services.
        replyActivityLauncher.launch(intent)
    }

    fun showReply() {
        val intent = activityProvider.createMainActivityIntentByPaneType(context, tabAccountIdWIN, PaneType.TAI_REPLY)
        replyActivityLauncher.launch(intent)
    }

    /**
     * Taittsuu has no search deck, so the search opens as a single search pane for keyword.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showSearch(keyword: String, url: String?) {
        logger.dd { "[$keyword]" }
        val paneInfo = PaneInfoImpl(PaneType.TAI_SEARCH)
        // An empty keyword leaves searchName unset, so the pane opens without a search term; url
        // is not used.
        if (keyword.isNotEmpty()) {
            paneInfo.param.searchName = keyword
        }
        val intent = activityProvider.createMainActivityIntentWithPaneInfo(context, tabAccountIdWIN, paneInfo)
        // Unlike notifications and replies, the search pane goes through the timeline launcher.
        timelineLauncher.launch(intent)
    }
}
