/*
 * Merges a page of fetched Mastodon statuses into statusList, in place, at the slot of the gap
 * pager that requested it. The splice itself is done by MergerDelegate, which calls back into the
 * PagerWrapper built here for status ids, row wrapping and new gap rows. The pinned-toots pane and
 * replaceIfExists both clear the list first. Only the pinned-toots pane gets no gap rows and ends
 * with a label row if the list is still empty.
 */
package com.fennoria.timeline_repository.merger

import android.content.Context

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.getGuessPagerType
import com.fennoria.timeline_repository.R

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import mastodon4j.api.Range
import mastodon4j.api.entity.Status

/**
 * Merges a page of fetched Mastodon statuses into statusList at the position of the gap pager that
 * requested it. With replaceIfExists the page replaces what the list holds (as for the pinned toots
 * pane), for pages that are not in newest-first order.
 */
class MastodonPagerTootsMerger(
    private val logger: MyLogger
) {

    // Mastodon用Pager（GapType)の処理を加味しながら新しいツイート取得結果をマージする

    fun merge(
        statusList: LinkedList<ListData>,
        pager: MstPager,
        newList: List<Status>,
        paneInfo: PaneInfo,
        context: Context,
        replaceIfExists: Boolean,
    ): MergeResult<Status> {
        // ピン止めトゥートの場合は全クリア
        if (paneInfo.type == PaneType.MST_USER_PINNED_TOOTS || replaceIfExists) {
            // After clearing, indexOfFirst below finds no pager, so listDataIndex is -1 and
            // toUsedPagerType gets that value.
            statusList.clear()
        }

        val merger = MergerDelegate<Status>(logger, statusList, ListData.Type.MST_STATUS)
        // Found by pager equality; -1 when the requesting pager is not in the list.
        val listDataIndex = statusList.indexOfFirst { listData -> (listData as? MstPagerListData)?.pager == pager }
        val usedPagerType = merger.toUsedPagerType(pager.getGuessPagerType(), listDataIndex)
        val mergeResult = merger.mergeTweets(usedPagerType, newList, listDataIndex,
            object : PagerWrapper<Status> {
                override fun getIdFromStatus(status: Status): Long {
                    return status.idAsLong
                }

                override fun toRealListData(it: Status): ListData {
                    return MstStatusListData(it)
                        .apply {
                            // Only rows built for the pinned-toots pane are flagged as pinned.
                            if (paneInfo.type == PaneType.MST_USER_PINNED_TOOTS) {
                                pinnedToot = true
                            }
                        }
                }

                override fun getIdFromStatusListData(listData: ListData): Long {
                    return listData.idAsLong
                }

                override fun makePager(id: Long): ListData? {
                    if (paneInfo.type == PaneType.MST_USER_PINNED_TOOTS) {
                        // ピン止めの場合はgap不要
                        return null
                    }
                    // The new gap takes the given id as its max id, has no since id and keeps the
                    // requesting pager's page limit.
                    val mstPager = MstPager(Range(id, null, pager.range.limit))
                    return MstPagerListData(mstPager)
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    // Expects a pager row, as the cast requires; the log label is its max id.
                    return "maxId[${(pagerListData as MstPagerListData).pager.range.maxId}]"
                }
            }
        )

        // ピン止めができていない場合はプレースホルダーを追加しておく
        if (paneInfo.type == PaneType.MST_USER_PINNED_TOOTS && statusList.isEmpty()) {
            statusList.add(
                SimpleLabelListData(
                    context.getString(R.string.no_pinned_toots),
                    -1L
                )
            )
        }

        return mergeResult
    }
}
