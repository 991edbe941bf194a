/*
 * Looks up and caches the chat conversation the account has with one other user, keyed by that
 * user's did. loadJsonFromAPI asks the chat API through an account client with retry and keeps the
 * raw JSON. createObject decodes that JSON with kbsky's JSON settings.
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
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoForMembersRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoForMembersResponse

/**
 * The chat conversation of the account with one other user, cached per account and user.
 */
class BsFileChatForMemberRepository(
    private val accountIdWIN: AccountIdWIN,
    logger: MyLogger,
    private val memberDid: String,
) : AbstractCacheFileRepository<ConvoGetConvoForMembersResponse>(logger) {

    /**
     * There is one file per member did in the account's cache, so two members never share a cached
     * conversation.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_chat_for_member_${memberDid}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/getConvoForMembers", "getConvoForMembers") {
                // The retry helper picks the client for accountIdWIN. The lambda's result is the
                // response's raw JSON, which becomes jsonText.
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.chat().convo().getConvoForMembers(ConvoGetConvoForMembersRequest(client.authProvider).apply {
                        // Only the other member's did is listed in the request.
                        members = listOf(memberDid)
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): ConvoGetConvoForMembersResponse {
        return _InternalUtility.fromJson<ConvoGetConvoForMembersResponse>(json)
    }
}
