/*
 * Fetches one Mastodon status by id for the conversation view. fetchAsync runs getStatus on
 * Dispatchers.Default and puts a MastodonException into the Result instead of throwing it. It
 * stores a found status in DBCache.sMstStatusCache under its id. getStatus builds a client for the
 * fragment's tab account and sends the request through the pager view model's rate-limit delegate,
 * keyed by pane type.
 */
package com.fennoria.pf_mst_timeline_fragment.conversation.repository

import com.fennoria.db_api.DBCache
import com.fennoria.mst_core.MstUtil
import com.fennoria.pf_mst_timeline_fragment.conversation.MstConversationTimelineFragment
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class OneStatusMastodonDataStore(
    private val fragment: MstConversationTimelineFragment,
    private val targetStatusId: String
) {
    private val logger: MyLogger = fragment.logger

    /**
     * On success status is set and exception is null; after a MastodonException, status is null
     * and exception holds the error.
     */
    data class Result(
            val status: Status?,
            val exception: MastodonException?
    )

    suspend fun fetchAsync(): Result {
        var exception: MastodonException? = null
        val status = withContext(Dispatchers.Default) {
            try {
                getStatus()
            } catch (e: MastodonException) {
                // Only MastodonException is caught; any other exception propagates out of
                // fetchAsync.
                exception = e
                null
            }
        }
        if (status != null) {
            DBCache.sMstStatusCache.put(status.id, status)
        }
        return Result(status, exception)
    }

    /**
     * 指定の status を取得する
     *
     * 内部で rate limit を遵守する
     */
    suspend fun getStatus(): Status {
        logger.dd("start, target[$targetStatusId]")

        val client = Mastodon4jUtil.getMastodonClient(fragment.tabAccountIdWIN, logger)

        val result = fragment.pagerFragmentViewModel.lastMastodonRequestDelegate
                .withProfileRateLimit("/m/${fragment.paneType}", "getStatus") {
                    client.statuses.getStatus(targetStatusId).execute()
                }

        // The HTTP info dump happens after the request, so it reflects the client's state after
        // this call.
        if (TkConfig.debugMode.value) {
            MstUtil.dumpHttp2Info(logger, client)
        }

        return result
    }
}
