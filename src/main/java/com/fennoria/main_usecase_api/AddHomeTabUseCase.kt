package com.fennoria.main_usecase_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName

/**
 * Adds a tab to a home deck. targetAccountIdWIN (targetAccountId) is the account whose home deck
 * gets the tab, DEFAULT for the main account's; currentTabAccountIdWIN is the account of the tab
 * the request came from, which the new tab reads with (a list belongs to that account).
 */
interface AddHomeTabUseCase {
    fun addSearchTabToHome(searchText: String)
    fun addMstSearchTabToHome(searchText: String)
    fun addMkySearchTabToHome(searchText: String)
    fun addBsSearchTabToHome(searchText: String)
    fun addUserQuotedTweetsToHome()
    fun addUserListToHome(listId: Long, listName: String, targetAccountId: AccountId)
    fun addMstListToHome(listId: Long, listName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addMkyListToHome(listId: String, listName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addMkyAntennaToHome(antennaId: String, antennaName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addMkyClipToHome(clipId: String, clipName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addMkyChannelToHome(channelId: String, channelName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addBsListToHome(listUri: String, listName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addBsFeedToHome(feedUri: String, feedName: String, targetAccountIdWIN: AccountIdWIN, currentTabAccountIdWIN: AccountIdWIN)
    fun addMstLocalTimelineToTop(instanceName: InstanceName)
}
