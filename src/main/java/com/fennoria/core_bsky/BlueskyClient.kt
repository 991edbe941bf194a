/*
 * Holds one Bluesky session's host URL, tokens and DID, and builds kbsky clients and a
 * bearer-token auth provider from them. The bluesky and atProtocol properties target instanceUrl.
 * blueskyWithPDS and chat target a PDS host that is either passed in or resolved from cached DID
 * details.
 */
package com.fennoria.core_bsky

import com.fennoria.core_bsky.repository.BsDIDDetailsRepository
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.ATProtocol
import work.socialhub.kbsky.ATProtocolFactory
import work.socialhub.kbsky.Bluesky
import work.socialhub.kbsky.BlueskyException
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.auth.AuthProvider
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.model.plc.DIDDetails

data class BlueskyClient(
    val instanceUrl: String,
    val accessJwt: String,
    val refreshJwt: String,
    val did: String,
) {

    /**
     * Copied into each provider that authProvider builds, so set it before reading that property.
     */
    var labelers: List<String> = emptyList()

    val bluesky: Bluesky
        get() = BlueskyFactory.instance(instanceUrl)

    val atProtocol: ATProtocol
        get() = ATProtocolFactory.instance(instanceUrl)

    /**
     * Fails with BlueskyException when no DID details load or when they hold no PDS endpoint.
     */
    private suspend fun resolvePds(): String {
        val myLogger = MyLogger("")
        myLogger.dd { "did: $did" }
        val store: AbstractCacheFileRepository<DIDDetails> = BsDIDDetailsRepository(AccountId(did), did, myLogger)
        val didDetails: DIDDetails? = store.loadAsyncOrNull(false)
        val pds = didDetails?.pdsEndpoint()
        myLogger.dd { "pds: $pds" }
        return pds ?: throw BlueskyException("Cannot resolve PDS host URL")
    }

    suspend fun blueskyWithPDS(pds: String? = null): Bluesky {
        val url = pds ?: resolvePds()
        // A trailing slash is appended, so a host "h" becomes the base URL "h/"; passing pds skips
        // the cache lookup.
        return BlueskyFactory.instance("$url/")
    }

    suspend fun chat(): Bluesky {
        return blueskyWithPDS()
    }

    val authProvider: AuthProvider
        get() {
            return BearerTokenAuthProvider(accessJwt).apply {
                acceptLabelers = labelers
            }
        }
}
