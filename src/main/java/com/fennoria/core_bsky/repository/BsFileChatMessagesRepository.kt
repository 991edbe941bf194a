/*
 * Caches the messages of one chat conversation as a JSON file keyed by its convoId. The request
 * carries no cursor, so the server's first page is what gets fetched, stored and then decoded by
 * createObject.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.internal.share._InternalUtility
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetMessagesRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetMessagesResponse

/**
 * A chat conversation's messages (latest page), cached per account and conversation.
 */
class BsFileChatMessagesRepository(
    private val accountIdWIN: AccountIdWIN,
    private val convoId: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<ConvoGetMessagesResponse>(logger) {

    /**
     * Each convoId gets its own file in the account's cache, separate from the file
     * BsFileChatRepository keeps for the same conversation.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_chat_messages_${convoId}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getMessages", "getMessages") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.chat().convo().getMessages(ConvoGetMessagesRequest(client.authProvider).apply {
                        // The label is needed because inside apply a bare convoId means the
                        // request's own property, so convoId = convoId would copy that property
                        // onto itself.
                        convoId = this@BsFileChatMessagesRepository.convoId
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): ConvoGetMessagesResponse {
        return _InternalUtility.fromJson<ConvoGetMessagesResponse>(json)
    }
}
