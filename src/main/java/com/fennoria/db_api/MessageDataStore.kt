package com.fennoria.db_api

import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.TabId
import twitter4j.DirectMessage

/**
 * Direct message rows of a message tab.
 */
interface MessageDataStore {

    /**
     * One record per conversation partner, newest conversation first.
     */
    fun getMessageThreadList(tabId: TabId): List<MessageThreadTabRecord>

    /**
     * The messages exchanged with one partner; showFromBottom puts the newest last.
     */
    fun getMessageThread(tabId: TabId, userId: Long, showFromBottom: Boolean): List<TabRecord>

    /**
     * The ids in userIdSet whose user data is not stored yet.
     */
    fun getNonExistDMUserIds(userIdSet: Set<Long>): Set<Long>

    /**
     * Returns the number of records saved.
     */
    fun saveDMTabRecords(tabId: TabId, messages: List<DirectMessage>, accountId: AccountId): Int
}
