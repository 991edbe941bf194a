/*
 * Declares the contract every tab description meets: account identity, page titles, JSON text,
 * auto-update and startup flags, type queries, icon, color and tab key. Per-tab settings live in
 * the PaneParam held in param. The default isMastodonVirtualAccount combines accountId,
 * tabAccountInstanceName and type, so implementations need not override it.
 */
package com.fennoria.domain

import android.content.Context
import com.atermenji.android.iconicdroid.icon.Icon

/** 表示タブ情報の抽象型 */
interface PaneInfo {
    fun getActualAccountIdWIN(mainAccountIdWIN: AccountIdWIN): AccountIdWIN
    fun getDefaultPageTitle(context: Context?): String
    fun getDefaultPageTitleWithSubAccount(context: Context?): String
    fun getDefaultPageTitleWithRoundedSubAccount(context: Context?): CharSequence
    fun toJsonText(): String
    fun toString(context: Context?): String
    override fun equals(other: Any?): Boolean
    val param: PaneParam

    /**
     * AccountIdを空にする
     */
    fun removeAccountId()

    /**
     * 更新間隔自動調整を使う場合はtrue
     */
    var useAutoUpdate: Boolean

    /**
     * 起動時ペインとして使う場合はtrue
     */
    var isStartupPane: Boolean

    var type: PaneType

    val isDBStorableType: Boolean
    val isKeepOrder: Boolean
    var accountId: AccountId
    /**
     * True only when all three hold: the account id is the default one, an instance name is set,
     * and the pane type's service is Mastodon. A Twitter-type pane with an instance name yields
     * false.
     */
    val isMastodonVirtualAccount: Boolean
        get() = accountId.isDefaultAccountId &&
            tabAccountInstanceName != null &&
            type.serviceType == ServiceType.Mastodon
    var accountIdWIN: AccountIdWIN
    var tabAccountInstanceName: InstanceName?
    val isDefaultAccountHomeTab: Boolean
    val iconId: Icon
    val tabKey: TabKey?

    /**
     * The name of the account cache file that holds the pane's last loaded data, for the panes
     * that keep one (the lists); null for the others.
     */
    val cacheFilename: String?

    fun isShowMutualFollowMarkConfig(win: ScreenNameWIN?): Boolean
    fun getColorOrDefaultIconColor(defaultIconColor: TPColor): TPColor
    fun isTokenPager(): Boolean
}
