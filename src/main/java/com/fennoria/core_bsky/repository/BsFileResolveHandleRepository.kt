/*
 * Resolves a handle to its DID through the Bluesky identity API, then parses the raw JSON into the
 * library's response type for the cache base class. Unlike the other requests in these
 * repositories, this one is built without the client's auth provider.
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
import work.socialhub.kbsky.api.entity.com.atproto.identity.IdentityResolveHandleRequest
import work.socialhub.kbsky.api.entity.com.atproto.identity.IdentityResolveHandleResponse

/**
 * The DID of a handle, cached per account and handle.
 */
class BsFileResolveHandleRepository(
    private val accountIdWIN: AccountIdWIN,
    private val handle: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<IdentityResolveHandleResponse>(logger) {

    /**
     * The handle is used verbatim in the file name, so each handle gets its own file under the
     * account.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_resolve_handle_${handle}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/resolveHandle", "resolveHandle") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.bluesky.identity().resolveHandle(IdentityResolveHandleRequest().apply {
                        // Inside apply, a bare handle names the request's own property. The
                        // qualified this is needed to read the constructor's handle; handle =
                        // handle would assign the property to itself.
                        handle = this@BsFileResolveHandleRepository.handle
                    }).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): IdentityResolveHandleResponse {
        return _InternalUtility.fromJson<IdentityResolveHandleResponse>(json)
    }
}
