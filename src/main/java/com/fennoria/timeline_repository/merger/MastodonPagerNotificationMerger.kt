/*
 * Merges one page of Mastodon notifications into a shared row list. merge finds the row of the
 * requesting pager and lets MergerDelegate decide how that pager is used. It then gives the
 * delegate a PagerWrapper that turns notifications into Long ids, list rows and follow-on pager
 * rows. statusList is handed to the delegate, which does the merge.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLogger
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Notification

/**
 * Merges a page of Mastodon notifications into statusList at the position of the pager that
 * requested it.
 */
class MastodonPagerNotificationMerger(private val logger: MyLogger) {

    fun merge(
        statusList: MutableList<ListData>,
        pager: MstPager,
        pageable: Pageable<Notification>,
    ): MergeResult<Notification> {
        val merger = MergerDelegate<Notification>(logger, statusList, ListData.Type.MST_NOTIFICATION)
        // indexOfFirst gives -1 when no MstPagerListData row holds an equal pager. Pagers are
        // matched by equality, not identity, and the index is passed on to toUsedPagerType.
        val requestPagerIndex = statusList.indexOfFirst { (it as? MstPagerListData)?.pager == pager }
        val usedPagerType = merger.toUsedPagerType(pager.getGuessPagerType(), requestPagerIndex)

        return merger.mergeTweets(usedPagerType, pageable.part, requestPagerIndex, object : PagerWrapper<Notification> {
            override fun getIdFromStatus(status: Notification): Long {
                // Converts the notification id to the Long that MergerDelegate compares and orders
                // by.
                return status.id.toLong()
            }

            override fun getIdFromStatusListData(listData: ListData): Long {
                return listData.idAsLong
            }

            override fun toRealListData(status: Notification): ListData {
                // The row keeps the notification's own id wrapped in a DataId, next to the
                // notification itself.
                return MstNotificationListData(DataId(status.id), status)
            }

            override fun makePager(id: Long): ListData {
                // The next page continues below the given notification, with the same limit.
                return MstPagerListData(MstPager(Range(id, null, pager.range.limit)))
            }

            override fun makePagerIdForLog(pagerListData: ListData): String {
                // The cast assumes the row is an MstPagerListData. Any other row type throws
                // ClassCastException.
                return "maxId[${(pagerListData as MstPagerListData).pager.range.maxId}]"
            }
        })
    }
}
