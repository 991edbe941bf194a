/*
 * Contract for the state a pager page reads: its pane info, the tab account's identity, scroll
 * events published as LiveData, and the recorded Twitter rate-limit data.
 */
package com.fennoria.pf_timeline_fragment_api

import androidx.lifecycle.LiveData

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount

import jp.quasatro.util.MyLogger

import twitter4j.RateLimitStatus

interface PagerFragmentViewModel {
    val logger: MyLogger

    val paneInfo: PaneInfo
    val isVirtualAccount: Boolean

    fun isFragmentAlive(): Boolean
    fun isCurrentJobRunning(): Boolean

    /**
     * LiveData<Unit> carries no value, so observers treat each emission as a bare signal to scroll
     * or reload.
     */
    val scrollUpEvent: LiveData<Unit>
    val scrollDownEvent: LiveData<Unit>
    val scrollToTopOrReloadEvent: LiveData<Unit>

    // タブユーザーのアカウント情報
    val tabAccountIdWIN: AccountIdWIN
    val tabAccountScreenNameWIN: ScreenNameWIN
    val tabAccountInstanceName: InstanceName
    val tabServiceType: ServiceType

    /**
     * Unlike the identity fields above, this is nullable, so callers must handle a missing
     * account.
     */
    val tabAccount: TPAccount?

    val lastTwitterRequestElapsedTime: Long?

    val lastRateLimitStatus: RateLimitStatus

    /**
     * Calling this without an argument records zero.
     */
    fun setLastLoadedTime(lastLoadedTime: Long = 0L)
    fun recreatePaneInfoJson()
    fun firebaseAnalyticsSelectItem(itemId: String)
}
