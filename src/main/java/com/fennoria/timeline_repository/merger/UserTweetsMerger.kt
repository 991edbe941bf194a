/*
 * Merges a user's timeline page while keeping a pinned tweet at index 0, delegating the ordinary
 * merge to `ClassicPagingTweetsMerger`. The order matters: any pinned tweet is removed from the
 * top first, `TW_STATUS` entries are counted, the classic merge runs, and then they are counted
 * again. Afterwards, the new pinned tweet is inserted. If there is none and this is an older or
 * gap fetch, the removed one is restored instead. Whenever a pinned tweet goes back in at index 0,
 * the returned start and end indices are shifted by one. If neither applies, the classic result is
 * returned untouched.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.util.getGuessPagerType
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.PagerType
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import twitter4j.Status
import java.util.LinkedList

class UserTweetsMerger(private val logger: MyLogger) {
    /**
     * 固定ツイートを追加するとInsertStart/LastInsertedIndexがずれる
     */
    private fun fixLastInsertedItemIndexForPinnedTweet(newPinnedTweetCount: Int, result: MergeResult<Status>): Int {
        // Zero inserted items collapses the end index to 0. Otherwise the end moves one slot for
        // the pinned tweet at the top; e.g. a `lastInsertedItemIndex` of 4 becomes 5.
        return if (newPinnedTweetCount == 0) 0 else result.lastInsertedItemIndex + 1
    }

    private fun insertPinnedTweet(statusList: LinkedList<ListData>, pinnedTweet: Status) {
        // The insertion is always at index 0, so every index in the classic merge result moves
        // down by one after this call.
        statusList.add(0, StatusListData(pinnedTweet).apply {
            this.pinnedTweet = true
            // 未読マークで誤解されないように既読扱いにする
            this.readStatus = ListData.ReadStatus.Read
        })
    }

    /**
     * Only the first element is inspected; a pinned tweet located anywhere else in the list stays
     * where it is.
     */
    private fun removeTopPinnedTweet(statusList: LinkedList<ListData>): StatusListData? {
        if (statusList.isNotEmpty()) {
            val top = statusList[0]
            if (top is StatusListData && top.pinnedTweet) {
                logger.dd { "先頭に固定ツイートがあるので削除する" }
                val pinnedTweet = statusList[0] as StatusListData
                statusList.removeFirst()
                return pinnedTweet
            }
        }
        return null
    }

    fun merge(
        statusList: LinkedList<ListData>,
        paging: Paging,
        newList: List<Status>,
        pinnedTweet: Status?,
    ): MergeResult<Status> {
        // 固定ツイートを削除する
        val removedPinnedTweet = removeTopPinnedTweet(statusList)
        logger.dd { "固定ツイート削除" }

        // 固定ツイート削除後のカウント
        val sizeBefore = statusList.filter { it.type == ListData.Type.TW_STATUS }.count()

        // 諸々の追加
        val result = ClassicPagingTweetsMerger(logger).merge(statusList, paging, newList)

        // 固定ツイート削除後のカウント
        val sizeAfter = statusList.filter { it.type == ListData.Type.TW_STATUS }.count()
        // Only `TW_STATUS` entries are counted, so pager items added by the merge are excluded.
        // For example, 5 before and 8 after gives 3.
        val insertedCount = sizeAfter - sizeBefore
        logger.dd { "Statusのカウント: before[$sizeBefore], after[$sizeAfter], inserted[$insertedCount]" }

        // pinnedTweetの要否を判定
        val usedPagerType = paging.getGuessPagerType()
        // A new pinned tweet is inserted at the top whatever the pager type, and the returned
        // indices are shifted to account for it.
        return if (pinnedTweet != null) {
            // 固定ツイートがあれば挿入する
            logger.dd { "新しい固定ツイートがあるので挿入する" }
            insertPinnedTweet(statusList, pinnedTweet)

            if (removedPinnedTweet != null) {
                // Both branches build the same shifted result, and `status!!` assumes a removed
                // pinned entry always wraps a status. The result's `statusList` is `newList`, the
                // fetched page, not the timeline.
                if (pinnedTweet.id == removedPinnedTweet.status!!.id) {
                    // 新旧の固定ツイートが同じ場合
                    // 上の insertPinnedTweet() で先頭に戻されているので、例えば以下のようになる
                    //   vvvvvvvvvvvvvvvvvv int insertStartIndex in MergeResult
                    //   [ PINN, X PINN, A, B, C, D, E ]
                    //   [ PINN, X PINN, A, B, C, D, E ]
                    //   ^^^^^^^^^^^^^^ int lastInsertedItemIndex in MergeResult
                    MergeResult<Status>(
                        addedStartIndex = if (insertedCount != 0) { result.insertStartIndex + 1 } else { 0 },
                        // 以下は lastInsertedItemIndex が変わるので修正する
                        addedRangeEnd = fixLastInsertedItemIndexForPinnedTweet(insertedCount, result),
                        insertedCount = result.insertedCount,
                        usedPagerType = result.usedPagerType,
                        statusList = newList,
                    )
                } else {
                    // 旧・新の固定ツイートが異なる場合、新しいのが先頭にあるので追加分を考慮してidxをずらす
                    //   vvvvvvvvvvvvvvvvvv int insertStartIndex in MergeResult
                    //   [ B PINN, A, B, C, D, E ]
                    //   [ B PINN, A, B, C, D, E ]
                    //   ^^^^^^^^^^^^^^ int lastInsertedItemIndex in MergeResult
                    MergeResult(
                        addedStartIndex = if (insertedCount != 0) { result.insertStartIndex + 1 } else { 0 },
                        // 以下は lastInsertedItemIndex が変わるので修正する
                        addedRangeEnd = fixLastInsertedItemIndexForPinnedTweet(insertedCount, result),
                        insertedCount = result.insertedCount,
                        usedPagerType = result.usedPagerType,
                        statusList = newList,
                    )
                }
            } else {
                // 削除した固定ツイートが無い場合も先頭に挿入した固定ツイートの分ずらす
                MergeResult(
                    addedStartIndex = if (insertedCount != 0) { result.insertStartIndex + 1 } else { 0 },
                    addedRangeEnd = fixLastInsertedItemIndexForPinnedTweet(insertedCount, result),
                    insertedCount = result.insertedCount,
                    usedPagerType = result.usedPagerType,
                    statusList = newList,
                )
            }
        } else if (removedPinnedTweet != null && usedPagerType == PagerType.PreviousOrGap) {
            // 新しい固定ツイートは無く、新しい古いツイートなら削除したものを戻す
            logger.dd { "過去ツイート取得なので削除した固定ツイートを復元する" }
            // The old pinned tweet is restored only for older or gap fetches; on a newest fetch
            // with no new pinned tweet, the removed one is dropped. Here `addedStartIndex` is
            // shifted even when nothing was inserted.
            insertPinnedTweet(statusList, removedPinnedTweet.status!!)

            // 例えば以下のようになる
            //   v insertStartIndex in MergeResult
            //   [ PINN, A, B, C, D, E ]
            //   [ X PINN, A, B, C, D, E, F, G, H ]
            //   [ PINN, X PINN, A, B, C, D, E, F, G, H ]

            // 0番目に固定ツイートが戻されるため、idx=1のものが先頭の固定ツイート(に該当)するのでidxをずらす
            MergeResult(
                addedStartIndex = result.insertStartIndex + 1,
                addedRangeEnd = fixLastInsertedItemIndexForPinnedTweet(insertedCount, result),
                insertedCount = result.insertedCount,
                usedPagerType = result.usedPagerType,
                statusList = newList,
            )
        } else {
            // 固定ツイートが関わらないケースは諸々の追加の戻り値そのまま
            result
        }
    }
}
