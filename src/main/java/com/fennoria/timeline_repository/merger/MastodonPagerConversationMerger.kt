package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstConversationListData
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLogger
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Conversation

/**
 * Merges a page of Mastodon conversations into statusList at the position of the pager that
 * requested it. Conversations are paged by the id of their last status, which only the response's
 * Link header gives, so the next pager takes its max_id from there.
 */
class MastodonPagerConversationMerger(private val logger: MyLogger) {

    fun merge(
        statusList: MutableList<ListData>,
        pager: MstPager,
        pageable: Pageable<Conversation>,
    ): MergeResult<Conversation> {
        val merger = MergerDelegate<Conversation>(logger, statusList, ListData.Type.MST_CONVERSATION)
        val requestPagerIndex = statusList.indexOfFirst { (it as? MstPagerListData)?.pager == pager }
        val usedPagerType = merger.toUsedPagerType(pager.getGuessPagerType(), requestPagerIndex)

        return merger.mergeTweets(usedPagerType, pageable.part, requestPagerIndex, object : PagerWrapper<Conversation> {
            override fun getIdFromStatus(status: Conversation): Long {
                return status.id.toLong()
            }

            override fun getIdFromStatusListData(listData: ListData): Long {
                return listData.idAsLong
            }

            override fun toRealListData(status: Conversation): ListData {
                return MstConversationListData(status)
            }

            override fun makePager(id: Long): ListData? {
                // No next link (max_id 0) means there are no older conversations.
                val maxId = pageable.link?.maxId?.takeIf { it > 0 } ?: return null
                return MstPagerListData(MstPager(Range(maxId, null, pager.range.limit)))
            }

            override fun makePagerIdForLog(pagerListData: ListData): String {
                return "maxId[${(pagerListData as MstPagerListData).pager.range.maxId}]"
            }
        })
    }
}
