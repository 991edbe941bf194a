/*
 * Caches the account's list of chat conversations as one JSON file keyed by the owner's did. The
 * fetch goes through the retry helper with the account's client. createObject decodes either the
 * stored or the fetched text.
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
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetListConvosRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetListConvosResponse

/**
 * The owner's chat conversations (first page), cached per account.
 */
class BsFileChatListRepository(
    private val accountIdWIN: AccountIdWIN,
    private val ownerDid: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<ConvoGetListConvosResponse>(logger) {

    /**
     * ownerDid only names the file. The request itself sends no did.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_chat_list_${ownerDid}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getListConvos", "getListConvos") {
                // No cursor or limit is set on the request, so only the server's first page is
                // fetched and cached.
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.chat().convo().getListConvos(ConvoGetListConvosRequest(client.authProvider)).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): ConvoGetListConvosResponse {
        // Decoding errors are not caught here, so they reach the caller.
        return _InternalUtility.fromJson<ConvoGetListConvosResponse>(json)
    }
}
