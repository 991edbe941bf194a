/*
 * Merges newly found reply tweets into the conversation list held by the fragment's view model,
 * then refreshes the list. reflectToList is the entry point: for a non-empty batch it calls
 * doReflect, which saves the scroll position, strips the trailing dummy spacer, sorts and inserts
 * the statuses, re-adds the spacer, notifies the list and restores the scroll. Where new rows go
 * depends on TPConfig.showConversationFromBottom. removeExistingFutureTweets drops rows newer than
 * a given id.
 */
package com.fennoria.pf_tw_timeline_fragment.conversation.presenter

import android.widget.Toast

import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.ConversationUtil
import com.fennoria.pf_tw_timeline_fragment.conversation.TwConversationTimelineFragment
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import twitter4j.Status

class FutureReplyPresenter(private val fragment: TwConversationTimelineFragment) {

    private val logger: MyLogger = fragment.logger

    /**
     * Even an empty result fires unreadCountUpdated; only a non-empty one changes the list and
     * shows a toast with the count.
     */
    fun reflectToList(result: ArrayList<Status>) {
        logger.dd("リスト反映[" + result.size + "]")

        if (result.isNotEmpty()) {

            // リスト反映
            doReflect(result)

            // トーストで簡易表示
            Toast.makeText(
                fragment.activity,
                fragment.getString(R.string.found_new_reply_tweets, result.size.toString()),
                Toast.LENGTH_SHORT
            ).show()
        }

        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    private fun doReflect(list: ArrayList<Status>) {
        // Scroll info is read before any row is removed or inserted, so the restore at the end can
        // return to the same visible position.
        val scrollInfo = fragment.mRecyclerViewPresenter.getScrollInfo()
        logger.dd("scrollInfo: $scrollInfo")

        // The spacer is taken off first so new rows go before it at the bottom; it is added back
        // after the loop.
        fragment.viewModel.statusListOperator.removeLastDummySpacer()

        // デバッグ用ダンプ
        dump(list)

        // まずは並び替え
        list.sort()
        val start = System.currentTimeMillis()

        logger.ddWithElapsedTime("[{elapsed}ms]", start)

        // 会話内ツイートリストに追加する
        //  追加する返信が時系列順に並んでいる前提で追加する
        var nSkipped = 0
        // In top mode each status is inserted at index 0, so a sorted batch [A, B] ends up with B
        // above A.
        for (status in list) {
            // Ids are matched as strings against mLoadedIdSet; a match is counted in nSkipped and
            // not inserted.
            if (fragment.viewModel.mLoadedIdSet.contains(status.id.toString())) {
                // すでにある
                logger.dd(": 重複[${status.text}][${status.id}]")
                nSkipped++
                continue
            }

            if (TPConfig.showConversationFromBottom.value) {
                // 下に追加 + インデントレベル 1
                fragment.viewModel.statusListOperator.appendTwStatus(fragment.viewModel.statusListSize, status)
                    .indentLevel = 1
            } else {
                // 上に追加（＝元ツイートより上に追加） ※インデントは0のまま
                fragment.viewModel.statusListOperator.appendTwStatus(0, status)
            }
        }
        logger.ddWithElapsedTime("[{elapsed}ms]: loaded, new[${list.size}] size[${fragment.viewModel.statusListSize}] skipped[$nSkipped]", start)

        fragment.viewModel.statusListOperator.addDummySpacer(
            fragment.mainActivityViewModel.dummySpacerRatio
        )

        if (TkConfig.debugMode.value) {
            ConversationUtil.dumpStatusList("追加後", fragment)
        }

        fragment.viewModel.notifyListDataChanged() // refresh

        // スクロール位置の復旧
        fragment.mRecyclerViewPresenter.restoreScrollPos(fragment.activity, scrollInfo)

        logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)
    }

    private fun dump(list: ArrayList<Status>) {
        if (TkConfig.debugMode.value) {
            val context = fragment.requireContext()
            ConversationUtil.dumpStatusList(
                "表示順：" + if (TPConfig.showConversationFromBottom.value) "新方式" else "旧方式",
                fragment
            )
            logger.dd("result:")
            var index = 0
            for (o in list) {
                val status = o
                val createdAtText =
                    TPDateTimeUtil.formatDateTextOrElapsedTime(context, status.createdAt)
                logger.dd(" [" + index + "] -> @" + status.user?.screenName + " " + createdAtText)
                index++
            }
        }
    }

    /**
     * Removes rows whose id is larger than latestStatusId: with 100, ids 101 and 150 go and 100
     * stays.
     */
    fun removeExistingFutureTweets(latestStatusId: Long) {
        fragment.viewModel.statusListOperator.removeListData { status ->
            status.idAsLong > latestStatusId
        }
        fragment.viewModel.notifyListDataChanged()
    }
}
