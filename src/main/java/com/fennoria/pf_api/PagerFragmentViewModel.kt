/*
 * Defines what a pager fragment's view model exposes: liveness and running-job checks, the tab's
 * account and pane identity, a logger, scroll signals as LiveData, analytics reporting and the
 * last observed rate limit. PagerFragment derives its tab properties from tabAccountIdWIN and
 * paneInfo here.
 */
package com.fennoria.pf_api

import androidx.lifecycle.LiveData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_api.SharedRateLimit
import jp.quasatro.util.MyLogger

interface PagerFragmentViewModel {
    fun isFragmentAlive(): Boolean

    fun isCurrentJobRunning(): Boolean

    fun setLastLoadedTime(time: Long = 0L)

    val tabAccountInstanceName: InstanceName
    val tabAccountScreenNameWIN: ScreenNameWIN?
    val tabAccountIdWIN: AccountIdWIN
    val paneInfo: PaneInfo
    val tabServiceType: ServiceType
    val logger: MyLogger

    /**
     * Null when the tab's account is no longer registered.
     */
    val tabAccount: TPAccount?

    val isMastodonVirtualAccount: Boolean

    /**
     * These Unit-valued LiveData work as signals, so observers react to each emission rather than
     * to a value.
     */
    val scrollUpEvent: LiveData<Unit>
    val scrollDownEvent: LiveData<Unit>
    val scrollToTopOrReloadEvent: LiveData<Unit>

    fun firebaseAnalyticsSelectItem(item: String)

    val lastRateLimit: SharedRateLimit?
    val lastRequestElapsedTimeWithIn5sec: Long?

    fun recreatePaneInfoJson()
}
