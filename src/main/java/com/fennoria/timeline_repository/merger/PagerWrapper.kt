package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData

/**
 * What MergerDelegate needs to know about one kind of fetched item: its id (as a Long, for both the
 * fetched item and a row already in the list), its list row, and the pager row that loads the
 * items after a given id.
 */
interface PagerWrapper<T> {
    fun getIdFromStatus(status: T): Long

    fun getIdFromStatusListData(listData: ListData): Long

    fun toRealListData(status: T): ListData

    /**
     * May return null. The merger then adds no pager row, which ends further loading from that
     * point.
     */
    fun makePager(id: Long): ListData?

    fun makePagerIdForLog(pagerListData: ListData): String
}
