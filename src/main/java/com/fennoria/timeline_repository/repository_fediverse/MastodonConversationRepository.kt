package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.core.LastMastodonRequestDelegate
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.timeline_repository.merger.MergeResult
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import mastodon4j.api.entity.Conversation
import java.util.LinkedList

class MastodonConversationRepository(
    private val logger: MyLogger,
    val lastMastodonRequestDelegate: LastMastodonRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: MstPager,
        win: AccountIdWIN,
        list: LinkedList<ListData>,
    ): MergeResult<Conversation> {
        return MastodonPagerConversationRepositoryDelegate(logger).fetchAsync(info, pager, win, list, coroutineScope) { client ->
            when (info.type) {
                // Only the DM thread list pane is served here; any other pane type throws.
                PaneType.MST_DM_THREAD_LIST ->
                    lastMastodonRequestDelegate.withProfileRateLimit("/m/conversations", "getConversations") {
                        // The raw JSON of the response is gathered here while it is parsed, so it
                        // can be returned alongside the conversations.
                        val jsonDumpList = mutableListOf<JsonDumpDataByString>()
                        // pager.range decides which page of conversations is requested.
                        val response = client.timelines
                            .getConversations(pager.range)
                            .collectJsonToByString(jsonDumpList)
                            .execute()
                        response to jsonDumpList
                    }
                else ->
                    throw IllegalArgumentException("illegal paneType[${info.type}]")
            }
        }
    }
}
