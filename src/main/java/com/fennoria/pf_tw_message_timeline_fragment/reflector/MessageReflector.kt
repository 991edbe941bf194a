/*
 * Merges a fetched page of direct messages into the fragment's view-model list, then rebuilds the
 * trailing pager, restores or moves the scroll position and updates the unread position.
 * reflectNewDataToList first saves the scroll state and strips the trailing spacer and pager. It
 * then asks findInsertPos where the batch belongs by comparing creation times, and inserts the
 * batch through statusListOperator. After that it decides whether a pager row is still needed,
 * re-adds the spacer, notifies, and scrolls. All list edits go through the fragment's shared
 * viewModel.
 */
package com.fennoria.pf_tw_message_timeline_fragment.reflector

import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DMPager
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_tw_message_timeline_fragment.TwMessageTimelineFragment
import com.fennoria.pf_tw_message_timeline_fragment.util.MessageFragmentUtil
import com.fennoria.shared_core.TPConfig

import twitter4j.DirectMessage
import twitter4j.DirectMessageList

class MessageReflector(private val f: TwMessageTimelineFragment) {
    private val logger = f.logger

    // Returns the index of the first DM in the list that is not newer than the first fetched message,
    // or the list size when there is none.
    private fun findInsertPos(list: List<DirectMessage>): Int {
        // An empty batch goes at the top without scanning the list.
        if (list.isEmpty()) return 0

        val firstMessage = list.first()
        val size = f.viewModel.mStatusList.size
        for (i in 0 until size) {
            val listData = f.viewModel.mStatusList[i]
            // Only DM_EVENT rows are compared and other row types are passed over. For example,
            // with existing times 300, 200 and 100 and a first fetched time of 250, the result is
            // 1.
            if (listData.type == ListData.Type.DM_EVENT) {
                val dmData = listData.castAs(DMEventListData::class.java)
                // Assumes every DM_EVENT row carries an event; a null here throws.
                val messageInList = dmData.dmEvent!!
                if (messageInList.createdAt.time <= firstMessage.createdAt.time) {
                    logger.dd("resolved insert pos[$i]")
                    return i
                }
            }
        }
        return size
    }

    // The pager needs no adjustment here; the current position is returned unchanged.
    private fun updatePager(
        pager: DMPager,
        currentPos: Int,
        insertPos: Int,
        skipped: Int
    ): Int {
        return currentPos
    }

    /**
     * Serializes calls on this instance so two fetch results cannot interleave their list edits.
     */
    @Synchronized
    fun reflectNewDataToList(result: DirectMessageList?, p: DMPager?, account: String?) {
        // A null result leaves the list untouched apart from setting every PAGER row to not
        // loading.
        if (result == null) {
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.PAGER)
            return
        }

        // Captured before any list change, so the later restore refers to the pre-insert layout.
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
        val elapsedStart = System.currentTimeMillis()
        // Removing the spacer and pager first means findInsertPos's size fallback lands right
        // after the last real row.
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("[{elapsed}ms]: remove last pager", elapsedStart)

        val insertPos = findInsertPos(result)
        logger.ddWithElapsedTime("[{elapsed}ms]: insert pos[$insertPos]", elapsedStart)

        // True when the batch goes after every existing row, as when an older page is appended or
        // the list is empty.
        val additionalInsertion = f.viewModel.mStatusList.size == insertPos

        val insertResult = f.viewModel.statusListOperator.insertDmList(result, insertPos)
        val insertedCount = insertResult.component1()
        val skipped = insertResult.component2()
        // Index just past the inserted block; with insertPos 3 and 20 inserted, currentPos is 23.
        var currentPos = insertPos + insertedCount

        logger.ddWithElapsedTime("[{elapsed}ms]: loaded, new[${result.size}] size[${f.viewModel.mStatusList.size}] skipped[$skipped]", elapsedStart)

        if (p != null) {
            currentPos = updatePager(p, currentPos, insertPos, skipped)
        }

        when {
            // The null check comes first so the later branches can read p's fields.
            p == null -> {
                logger.dd("ページャ生成処理スキップ")
            }
            // An appended page that came back short ends the pager. With a count of 50 and 40
            // results, 40 < 49, so no pager is kept.
            additionalInsertion && p.cursor != null && result.size < p.count - 1 -> {
                logger.dd("末尾への追加で件数が足りないのでページャを作らない result[${result.size}], request-count[${p.count}]")
                f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
            }
            // A null cursor marks a load from the top, and a short result there is taken to mean
            // there is no next page.
            p.cursor == null && result.size < p.count - 1 -> {
                logger.dd("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない")
                f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
            }
            else -> {
                logger.dd("ページャ再生成")
                MessageFragmentUtil(f).resetLastPager(f.viewModel.mStatusList, account)
            }
        }
        logger.ddWithElapsedTime("[{elapsed}ms]: paging updated", elapsedStart)

        // Added after the pager decision so the spacer stays the last row.
        f.viewModel.statusListOperator.addDummySpacer()
        logger.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", elapsedStart)

        logger.ddWithElapsedTime("[{elapsed}ms]: notify", elapsedStart)
        // Notified before scrolling so the layout manager sees the new item count.
        f.viewModel.notifyListDataChanged()

        val activity = f.fennoRiaActivity
        val layoutManager = f.mRecyclerViewPresenter.layoutManager
        when {
            // On a cursor-less load with the Bottom setting, the earlier view is restored.
            // Otherwise the list jumps so the first new message sits at the top.
            p != null && p.cursor == null -> {
                if (TPConfig.scrollPosAfterAcquiredNewTweets == ScrollPosAfterFetch.Bottom) {
                    f.mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
                    logger.ddWithElapsedTime("[{elapsed}ms]: 初期ロードまたは上側データ取得, restored scroll pos", elapsedStart)
                } else {
                    layoutManager.scrollToPositionWithOffset(insertPos, 0)
                    logger.ddWithElapsedTime("[{elapsed}ms]: 新着データ取得, moved[$insertPos]", elapsedStart)
                }
            }
            else -> {
                f.mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
                logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", elapsedStart)
            }
        }

        // Unread index and count both become currentPos. For example, 5 messages inserted at
        // position 0 give an unread count of 5.
        if (p != null && p.cursor == null) {
            f.viewModel.mLastUnreadItemIndex = currentPos
            logger.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[${f.viewModel.mLastUnreadItemIndex}]", elapsedStart)

            f.mainActivityViewModel.setUnreadCount(f.paneInfo, currentPos)
        }
    }
}
