/*
 * Shows a debug dialog with engagement counts and poll details for the tweets in the timeline.
 * show() collects up to 100 tweet ids from the view model's status list on the IO dispatcher and
 * requests them from the v2 API with poll expansions. It converts the response into per-tweet
 * complementary data, orders it by descending id and hands it to showDialog, which adds one menu
 * entry per tweet. Any failure along the way, including one raised while building the dialog, is
 * reported through the common error toast or dialog.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import twitter4j.TweetComplementaryData
import twitter4j.TweetComplementaryDataUtil
import twitter4j.v2

class ShowPollDataForDebugUseCase(val f: TwTimelineFragment, val accountId: AccountId) {
    private fun showDialog(datas: Array<TweetComplementaryData>) {
        val context = f.requireContext()
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setTitle("stats & polls")
        datas.forEach { item ->
            val (statusId, retweetCnt, replyCnt, likeCnt, quoteCnt, poll) = item
            var msg = "id=$statusId\n" +
                    " RT=$retweetCnt, reply=$replyCnt, like=$likeCnt, quote=$quoteCnt"

            // A tweet without a poll shows only the id and counts lines.
            poll?.let {
                msg += "\n poll (${it.votingStatus})\n  ${TPDateTimeUtil.formatDateText(context, it.endDatetime)}\n  duration=${it.durationMinutes}min"

                // Each option string starts with its own newline, so the empty separator still
                // gives one option per line, e.g. "\n (1) Yes (12)\n (2) No (5)".
                msg += it.options.joinToString("") {
                    val (pos, label, votes) = it
                    "\n ($pos) $label ($votes)"
                }
            }

            // ツイート表示
            builder.addMenu("$msg\n") {
                // ignore
            }
        }
        builder.setAutoCloseDialog(false)
        builder.setPositiveButton(R.string.common_ok)
        builder.show()
    }

    fun show() {
        val context = f.requireContext()
        f.coroutineTarget.launch {
            runCatching {
                // The id collection and the request run in the context from Dispatchers.IO; the dialog
                // is built after it returns.
                val response = withContext(Dispatchers.IO) {
                    // idリスト取得(Status型リスト最大から100件)
                    val twitter = Twitter4JUtil.getTwitterInstance(accountId)
                    val ids = mutableListOf<Long>()
                    // Only TW_STATUS rows contribute ids, and the list is read in its current
                    // order, so the first 100 such rows are the ones sent.
                    for (item in f.viewModel.mStatusList) {
                        if (item.type == ListData.Type.TW_STATUS) {
                            ids += item.idAsLong
                        }
                        // The size check comes after the append, so collection stops at exactly
                        // 100 ids; skipped non-tweet rows do not count toward the limit.
                        if (ids.size >= 100) break
                    }
                    twitter.v2.getTweets(
                        *ids.toLongArray(),
                        expansions = "attachments.poll_ids"
                    )
                }
                val tweetComplementaryDataArray = TweetComplementaryDataUtil.toTweetComplementaryDataArray(response)

                // Aray化
                val tweetComplementaryDataList = mutableListOf<TweetComplementaryData>()
                // The converted result is keyed storage, so each value is read through keyAt for
                // its index rather than by position.
                for (i in 0 until tweetComplementaryDataArray.size()) {
                    tweetComplementaryDataList += tweetComplementaryDataArray[tweetComplementaryDataArray.keyAt(i)]
                }

                // id降順にソート
                val sortedDataList = tweetComplementaryDataList.sortedByDescending { it.tweetId }.toTypedArray()

                // ダイアログ表示
                showDialog(sortedDataList)
            }.onFailure { e ->
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
    }
}
