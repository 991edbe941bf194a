/*
 * Loads Mastodon direct-message conversations for a pane through
 * MastodonPagerConversationRepositoryDelegate. The delegate receives the pager, account, stored
 * list, scope and request delegate, and calls back with a client. Each page is requested under the
 * "/m/conversations" rate-limit profile. The parsed conversations are wrapped together with the
 * raw JSON strings captured from the same request.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.MstPageableResultWithJsonDumpList
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import mastodon4j.api.entity.Conversation
import java.util.LinkedList

class MastodonConversationRepository(
    private val logger: MyLogger,
    val lastMastodonRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MstPager,
        win: AccountIdWIN,
        list: LinkedList<ListData>,
    ): MergeResult<Conversation> {
        return MastodonPagerConversationRepositoryDelegate(logger).fetchAsync(info, pager, win, list, coroutineScope, lastMastodonRequestDelegate) { client ->
            when (info.type) {
                // Only the DM thread list pane type is handled; any other type throws
                // IllegalArgumentException from inside the delegate's callback.
                PaneType.MST_DM_THREAD_LIST ->
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/conversations", "getConversations") {
                        // A fresh dump list is made for each request, and collectJsonToByString is
                        // chained before execute, so this list receives only this response's JSON.
                        val jsonDumpList = arrayListOf<JsonDumpDataByString>()
                        // pager.range selects which slice of conversations this request returns.
                        val response = client.timelines
                            .getConversations(pager.range)
                            .collectJsonToByString(jsonDumpList)
                            .execute()
                        MstPageableResultWithJsonDumpList(response, jsonDumpList)
                    }
                else ->
                    throw IllegalArgumentException("illegal paneType[${info.type}]")
            }
        }
    }
}
