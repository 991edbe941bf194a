package com.fennoria.db_api

import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import twitter4j.DirectMessage

/**
 * Direct message rows of a message tab, by plain Long tab ids (see MessageDataStore).
 */
interface MessageRepository {

    /**
     * One record per conversation partner, newest conversation first.
     */
    fun getMessageEventThreadList(tabId: Long): List<MessageThreadTabRecord>

    fun getMessageThreadList(tabId: Long): List<MessageThreadTabRecord>

    /**
     * The messages exchanged with one partner; showFromBottom puts the newest last.
     */
    fun getMessageThread(tabId: Long, userId: Long, showFromBottom: Boolean): List<TabRecord>

    /**
     * The ids in userIdSet whose user data is not stored yet.
     */
    fun getNonExistDMUserIds(userIdSet: Set<Long>): Set<Long>

    /**
     * Returns the number of records saved.
     */
    fun saveDMEventTabRecords(tabId: Long, result: List<DirectMessage>, accountId: AccountId): Int
}
