package com.fennoria.db_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey

/**
 * One row of account_tab_info: the tab id given to a tab of an account, with its unread did.
 */
data class AccountTabInfo(
    val tabId: TabId,
    val accountId: AccountId,
    val tabKey: TabKey,
    val unreadDid: Long,
    val createdAt: Long,
    val updatedAt: Long
)
