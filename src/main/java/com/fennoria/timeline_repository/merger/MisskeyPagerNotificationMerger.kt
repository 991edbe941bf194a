/*
 * Merges one page of Misskey notifications into statusList in place through MergerDelegate, which
 * compares ids as Longs. MisskeyMergerDelegate therefore first maps the ids of the listed
 * notification rows and of the page to Longs, and both id callbacks read that shared map. The
 * position of the requesting pager row sets where the rows go, and makePager builds the next pager
 * row from an item id and the requesting pager.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.core_fediverse.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MkyPager
import jp.quasatro.util.MyLogger
import misskey4j.entity.Notification
import java.util.LinkedList

/**
 * Merges a page of notifications (newest first) into statusList at the position of the pager that
 * requested it.
 */
class MisskeyPagerNotificationMerger(private val logger: MyLogger) {

    fun merge(
        statusList: LinkedList<ListData>,
        pager: MkyPager,
        newList: List<Notification>,
    ): MergeResult<Notification> {
        // The fetched ids, so the map covers the new items as well as the rows already listed.
        val resultIds = newList.map { it.id }
        val mergerDelegate = MergerDelegate<Notification>(logger, statusList, ListData.Type.MKY_NOTIFICATION)

        // This is -1 when the requesting pager row is no longer in the list, and toUsedPagerType
        // receives that -1 with the guessed pager type.
        val requestPagerIndex = statusList.indexOfFirst { it is MkyPagerListData && it.pager == pager }
        val usedPagerType = mergerDelegate.toUsedPagerType(pager.getGuessPagerType(), requestPagerIndex)

        val delegate = MisskeyMergerDelegate(logger)

        // Registers the IDs of existing notifications and of the new page first.
        // getIdFromStatusListData below throws for any ID that is not mapped.
        delegate.collectIdConversionMaps(statusList, resultIds) {
            it is MkyNotificationListData
        }

        return mergerDelegate.mergeTweets(usedPagerType, newList, requestPagerIndex, object : PagerWrapper<Notification> {
            override fun getIdFromStatus(status: Notification): Long {
                // The map is looked up first, so a fetched notification gets the same Long as its
                // listed row; the converter handles an id that is missing from the map.
                return delegate.misskeyIdToLongIdMap[status.id] ?: delegate.misskeyIdConverter.misskeyIdToLongId(status.id)
            }

            override fun getIdFromStatusListData(listData: ListData): Long {
                val misskeyId = listData.id
                // error() throws IllegalStateException, which ends the whole merge.
                return delegate.misskeyIdToLongIdMap[misskeyId] ?: error("id not found: $misskeyId")
            }

            override fun toRealListData(status: Notification): ListData {
                return MkyNotificationListData(status)
            }

            override fun makePagerIdForLog(pagerListData: ListData): String {
                return "untilId[${(pagerListData as MkyPagerListData).pager.untilId}]"
            }

            override fun makePager(lastItemId: Long): ListData? {
                // The id passed in is a Long from this wrapper's id mapping, and the current pager
                // is passed so the new pager can be built from it.
                return delegate.makeMkyPager(lastItemId, pager)
            }
        })
    }
}
