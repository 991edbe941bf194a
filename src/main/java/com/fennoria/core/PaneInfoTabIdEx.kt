package com.fennoria.core

import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabId

/**
 * The id under which this tab's records are stored: the pane's own account, or the main account
 * when the pane has none. Null for a pane without a tab key, or when no id is stored yet.
 */
fun PaneInfo.getTabId(mainAccountIdWIN: AccountIdWIN, tabDataStore: TabDataStore): TabId? {
    val tabKey = tabKey ?: return null
    return tabDataStore.getTabId(getActualAccountIdWIN(mainAccountIdWIN), tabKey)
}

/**
 * As getTabId, but stores a new id when there is none yet. Null only for a pane without a tab key.
 */
fun PaneInfo.getTabIdOrCreate(mainAccountIdWIN: AccountIdWIN, tabDataStore: TabDataStore): TabId? {
    val tabKey = tabKey ?: return null
    return tabDataStore.getTabIdOrCreate(getActualAccountIdWIN(mainAccountIdWIN), tabKey)
}
