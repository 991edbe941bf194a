/*
 * Merges a page of a user's tweets into a timeline list while keeping a pinned tweet as the first
 * row. merge detaches any pinned row at index 0 and hands the ordinary merge to
 * ClassicPagingTweetsMerger. It then puts back either the supplied pinned status or, for
 * PreviousOrGap fetches, the detached one, shifting the reported indexes by one to match. The
 * number of inserted statuses is found by counting STATUS rows before and after the delegate call.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.guessPagerType
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import twitter4j.Status
import java.util.LinkedList

class UserTweetsMerger (private val logger: MyLogger) {

    /**
     * Reports 0 when no statuses were inserted; otherwise moves the last inserted index down one
     * for the pinned row at the top, so 4 becomes 5.
     */
    private fun fixLastInsertedItemIndexForPinnedTweet(insertedStatusCount: Int, result: MergeResult): Int {
        return if (insertedStatusCount == 0) {
            0
        } else {
            result.lastInsertedItemIndex + 1
        }
    }

    /**
     * The pinned row is marked read and placed at index 0, which pushes every existing row down by
     * one.
     */
    private fun insertPinnedTweet(statusList: LinkedList<ListData>, topStatus: Status) {
        val data = StatusListData(topStatus)
        data.pinnedTweet = true
        data.readStatus = ListData.ReadStatus.Read
        statusList.add(0, data)
    }

    /**
     * Only a StatusListData at index 0 flagged as pinned is removed and returned; an empty list or
     * any other top row gives null and leaves the list unchanged.
     */
    private fun removeTopPinnedTweet(statusList: LinkedList<ListData>): StatusListData? {
        if (statusList.isNotEmpty()) {
            val topItem = statusList[0]
            if (topItem is StatusListData && topItem.pinnedTweet) {
                logger.dd("先頭に固定ツイートがあるので削除する")
                val data = statusList[0] as StatusListData
                statusList.removeFirst()
                return data
            }
        }
        return null
    }

    /**
     * statusList is changed in place. topStatus is the pinned tweet to show at the top, or null
     * when there is none.
     */
    fun merge(
            statusList: LinkedList<ListData>,
            paging: Paging,
            newStatusList: List<Status>,
            topStatus: Status?,
    ): MergeResult {
        // 先頭の固定ツイートを取り外して取っておく
        val backupLatestPinnedTweet = removeTopPinnedTweet(statusList)
        logger.dd("固定ツイート削除")

        // 既存リストに新リストをマージする
        val beforeStatusCount = statusList.count { it.type == ListData.Type.STATUS }
        val result = ClassicPagingTweetsMerger(logger).merge(statusList, paging, newStatusList)
        // Counting only STATUS rows keeps other row types out of the total; for example, 10 rows
        // before and 13 after gives 3.
        val insertedStatusCount = statusList.count { it.type == ListData.Type.STATUS } - beforeStatusCount

        logger.dd("Statusのカウント: before[$beforeStatusCount], after[${statusList.count { it.type == ListData.Type.STATUS }}], inserted[$insertedStatusCount]")

        // ページャータイプ
        val pagerType = paging.guessPagerType

        // Each branch below reinserts a pinned row, so the start index shifts by one unless
        // nothing was inserted, in which case both indexes are reported as 0.
        if (topStatus != null) {
            // 新しい固定ツイートがあるのでリスト先頭に追加する
            logger.dd("新しい固定ツイートがあるので挿入する")

            insertPinnedTweet(statusList, topStatus)

            return if (backupLatestPinnedTweet != null) {
                // The reported result is the same whether or not the new pinned tweet has the
                // detached one's id.
                if (topStatus.id == backupLatestPinnedTweet.status!!.id) {
                    MergeResult(
                        if (insertedStatusCount == 0) 0 else result.insertStartIndex + 1,  // 先頭に挿入した固定ツイートの分ずらす
                        fixLastInsertedItemIndexForPinnedTweet(insertedStatusCount, result),
                        result.usedPagerType,
                        newStatusList.size,
                    )
                } else {
                    MergeResult(
                        if (insertedStatusCount == 0) 0 else result.insertStartIndex + 1,  // 先頭に挿入した固定ツイートの分ずらす
                        fixLastInsertedItemIndexForPinnedTweet(insertedStatusCount, result),
                        result.usedPagerType,
                        newStatusList.size,
                    )
                }
            } else {
                // backupLatestPinnedTweet == null の場合も先頭に挿入した固定ツイートの分ずらす
                MergeResult(
                    if (insertedStatusCount == 0) 0 else result.insertStartIndex + 1,  // 先頭に挿入した固定ツイートの分ずらす
                    fixLastInsertedItemIndexForPinnedTweet(insertedStatusCount, result),
                    result.usedPagerType,
                    newStatusList.size,
                )
            }
        } else {
            // 新しい固定ツイートが無い
            if (backupLatestPinnedTweet != null) {
                // し、最新ツイートが固定ツイートだった場合
                if (pagerType == PagerType.PreviousOrGap) {
                    // 過去ツイートの取得なのでとりあえず削除したものを元に戻す
                    logger.dd("過去ツイート取得なので削除した固定ツイートを復元する")
                    // Restoring keeps the pinned row on top while older tweets are merged in. Here
                    // the start index shifts even when nothing was inserted, so a start of 3
                    // becomes 4.
                    val backupStatus = backupLatestPinnedTweet.status!!
                    insertPinnedTweet(statusList, backupStatus)
                    return MergeResult(
                        result.insertStartIndex + 1,  // 先頭に挿入した固定ツイートの分ずらす
                        fixLastInsertedItemIndexForPinnedTweet(insertedStatusCount, result),
                        result.usedPagerType,
                        newStatusList.size,
                    )
                }
                // それ以外は削除したまま
            }
        }

        // This is reached when no pinned tweet was supplied and either none was detached or the
        // fetch was not PreviousOrGap. No row was added at the top, so the delegate's indexes
        // stand unshifted.
        return result
    }
}
