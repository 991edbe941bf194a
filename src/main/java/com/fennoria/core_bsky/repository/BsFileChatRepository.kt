/*
 * Caches one chat conversation's view as a JSON file keyed by its convoId. loadJsonFromAPI asks
 * the chat API through the retry helper with the account's client and returns the raw JSON.
 * createObject decodes that text with kbsky's JSON settings.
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
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoResponse

/**
 * One chat conversation (members, last message, unread count), cached per account and conversation.
 */
class BsFileChatRepository(
    private val accountIdWIN: AccountIdWIN,
    private val convoId: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<ConvoGetConvoResponse>(logger) {

    /**
     * The bs_chat_ prefix keeps this file apart from the message file of the same conversation.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_chat_${convoId}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getConvo", "getConvo") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.chat().convo().getConvo(ConvoGetConvoRequest(client.authProvider).apply {
                        // The labeled this reaches the repository's convoId. Without the label,
                        // the name would resolve to the request's own field.
                        convoId = this@BsFileChatRepository.convoId
                    }).json
                }
            }
        }
        // If the block never assigns jsonText, the empty string set above is what gets returned.
        return jsonText
    }

    override fun createObject(json: String): ConvoGetConvoResponse {
        return _InternalUtility.fromJson<ConvoGetConvoResponse>(json)
    }
}
