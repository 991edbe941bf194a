/*
 * Fetches a user's repository description from the Bluesky API as raw JSON and parses it into the
 * library's response type for the cache base class. The fetch runs inside network-use accounting,
 * then a profiling wrapper, then the auto-retrying client call.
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
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoDescribeRepoRequest
import work.socialhub.kbsky.api.entity.com.atproto.repo.RepoDescribeRepoResponse

/**
 * A user's repository description (handle, DID document, collections), cached per account and user.
 */
class BsFileDescribeRepoRepository(
    private val accountIdWIN: AccountIdWIN,
    private val did: String,
    logger: MyLogger,
) : AbstractCacheFileRepository<RepoDescribeRepoResponse>(logger) {

    /**
     * The DID goes into the file name, so each user gets a separate file under the account's id.
     */
    override val store = AccountCacheFileDataStore(accountIdWIN.accountId, "bs_describe_repo_${did}.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // The nested lambdas assign rather than return, so this variable carries the fetched text
        // out to the return.
        var jsonText = ""
        Stats.useNetworkConnection {
            LastBlueskyRequestDelegate(logger).withProfile("/b/describeRepo", "describeRepo") {
                jsonText = Bsky4JUtil.executeWithAutoRetry(accountIdWIN, logger) { client ->
                    client.bluesky.repo().describeRepo(RepoDescribeRepoRequest(did)).json
                }
            }
        }
        return jsonText
    }

    override fun createObject(json: String): RepoDescribeRepoResponse {
        return _InternalUtility.fromJson<RepoDescribeRepoResponse>(json)
    }
}
