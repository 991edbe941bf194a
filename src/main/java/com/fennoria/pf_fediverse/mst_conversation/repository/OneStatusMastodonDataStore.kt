/*
 * Fetches one Mastodon status by id for the conversation fragment. fetchAsync runs getStatus on
 * the IO dispatcher and wraps the outcome in a Result. It stores each fetched status in
 * sMstStatusCache, which is the cache the presenter's reply-chain walk reads.
 */
package com.fennoria.pf_fediverse.mst_conversation.repository

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_fediverse.mst_conversation.MstConversationTimelineFragment
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

// ステータス1件取得のロジック
class OneStatusMastodonDataStore(
    private val f: MstConversationTimelineFragment,
    private val targetStatusId: String
) {

    private val logger = f.logger

    data class Result(
        val status: Status?,
        val exception: MastodonException?
    )

    /**
     * Only MastodonException is caught, so the Result holds either a status or an exception; any
     * other exception propagates to the caller.
     */
    suspend fun fetchAsync(): Result {
        var mastodonException: MastodonException? = null
        val status = withContext(Dispatchers.IO) {
            try {
                getStatus()
            } catch (e: MastodonException) {
                mastodonException = e
                null
            }
        }
        if (status != null) {
            FediverseDBCache.sMstStatusCache.put(status.id, status)
        }
        return Result(status, mastodonException)
    }

    suspend fun getStatus(): Status {
        logger.dd { "start, target[$targetStatusId]" }
        val mastodonClient = Mastodon4jUtil.getMastodonClient(f.tabAccountIdWIN, logger)
        val rateLimitDelegate = f.pagerFragmentViewModel.lastMastodonRequestDelegate
        // The request is wrapped in the profile rate-limit tracker under the "/m/<paneType>" key.
        // execute() runs the HTTP call on the calling thread, which is why fetchAsync calls this
        // on Dispatchers.IO.
        val resultRateLimitInfo = rateLimitDelegate.withProfileRateLimit("/m/${f.paneType}", "getStatus") {
            mastodonClient.statuses.getStatus(targetStatusId).execute()
        }
        val status = resultRateLimitInfo.value
        // Extra HTTP/2 details are logged only in debug mode.
        if (TkConfig.debugMode) {
            MstUtil.dumpHttp2Info(logger, mastodonClient)
        }
        return status
    }

}
