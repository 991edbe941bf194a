/*
 * Declares the contract every tab description meets: account identity, page titles, JSON text,
 * auto-update and startup flags, type queries, icon, color and tab key. Per-tab settings live in
 * the PaneParam returned by getParam(). The default isMastodonVirtualAccount combines accountId,
 * tabAccountInstanceName and getType(), so implementations need not override it.
 */
package com.fennoria.domain

import android.content.Context
import icon.IconSource

/** 表示タブ情報の抽象型 */
interface PaneInfo {
    fun getActualAccountIdWIN(accountIdAtSearchBox: AccountIdWIN): AccountIdWIN
    fun getDefaultPageTitle(context: Context): String
    fun getDefaultPageTitleWithSubAccount(context: Context): String
    fun getDefaultPageTitleWithRoundedSubAccount(context: Context): CharSequence
    fun toJsonText(): String
    fun toString(context: Context): String
    override fun equals(other: Any?): Boolean
    fun getParam(): PaneParam

    /**
     * AccountIdを空にする
     */
    fun removeAccountId()

    /**
     * 更新間隔自動調整を使う場合はtrue
     */
    fun getUseAutoUpdate(): Boolean

    /**
     * 更新間隔自動調整を使う場合はtrue
     */
    fun setUseAutoUpdate(useAutoUpdate: Boolean)

    /**
     * 起動時ペインとして使う場合はtrue
     */
    fun isStartupPane(): Boolean

    /**
     * 起動時ペインとして使う場合はtrue
     */
    fun setStartupPane(isStartupPane: Boolean)

    fun getType(): PaneType

    fun isDBStorableType(): Boolean
    fun isKeepOrder(): Boolean
    var accountId: AccountId
    /**
     * True only when all three hold: the account id is the default one, an instance name is set,
     * and the pane type's service is Mastodon. A Twitter-type pane with an instance name yields
     * false.
     */
    fun isMastodonVirtualAccount(): Boolean = accountId.isDefaultAccountId() &&
        tabAccountInstanceName != null &&
        getType().getServiceType() == ServiceType.Mastodon
    var accountIdWIN: AccountIdWIN
    var tabAccountInstanceName: InstanceName?
    val isDefaultAccountHomeTab: Boolean
    fun getIconId(): IconSource
    fun getTabKey(): TabKey

    fun isShowMutualFollowMarkConfig(screenNameWIN: ScreenNameWIN): Boolean
    fun getColorOrDefaultIconColor(defaultIconColor: TPColor): TPColor
    fun isTokenPager(): Boolean
}
