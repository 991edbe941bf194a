package com.fennoria.main_usecase_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabId

/**
 * Moves the main pager to a tab; the ...OrStartActivity forms open a new screen when no such tab
 * exists.
 */
interface MoveTabPresenter {
    fun moveToHomeTab()
    fun moveToNoteTabOrStartActivity(accountIdWIN: AccountIdWIN)
    fun moveToTootTabOrStartActivity(accountIdWIN: AccountIdWIN)
    fun moveToTweetTabOrStartActivity(accountId: AccountId)
    fun moveToMessageTabOrStartActivity()

    /**
     * Returns false when there is no tab with this id.
     */
    fun moveToOtherTab(tabId: TabId?): Boolean
    fun moveToProfileTab()
    fun moveToNotificationTabOrStartActivity()
    fun moveToSearchTabOrStartActivity(initQuery: String?)
    fun moveToReplyTabOrStartActivity()

    /**
     * Moves to the first tab of pageType for the account that also meets additionalCondition.
     * Returns false when there is none.
     */
    fun moveToTab(
        pageType: PaneType,
        accountIdWIN: AccountIdWIN,
        additionalCondition: ((paneInfo: PaneInfo) -> Boolean)? = null
    ): Boolean
}
