package com.fennoria.periodic_job_api

import com.fennoria.domain.AccountIdWIN
import mastodon4j.api.entity.Conversation

/**
 * Result of one message tab update: the accounts with a new conversation, each with the newest
 * one. elapsed is the time the update took in milliseconds.
 */
class MessageUpdateResult(val elapsed: Long) {
    val accountIdToLatestMstConversationMap = HashMap<AccountIdWIN, Conversation>()
}
