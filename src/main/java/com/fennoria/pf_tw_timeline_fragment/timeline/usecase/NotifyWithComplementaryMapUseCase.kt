/*
 * Decides which visible timeline rows need redrawing after new complementary data arrives (counts,
 * polls, media and link data), and passes their positions to the view model. notifyUpdatedRows
 * walks from the first to the last visible position. For each status row, it looks up the before
 * and after entries by the id of the retweeted-or-original status. A row is marked when isUpdated
 * or isLinkDataUpdated reports true. All marked positions go to
 * notifyListDataChangedWithComplementaryRendering in a single call.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import android.util.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.headingText
import jp.quasatro.util.MyLogger
import twitter4j.Media
import twitter4j.Status
import twitter4j.TweetComplementaryData

class NotifyWithComplementaryMapUseCase(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * データ更新の確認
     *
     * @return true: 再描画対象
     */
    private fun isUpdated(position: Int, beforeData: TweetComplementaryData?, afterData: TweetComplementaryData?, status: Status?): Boolean {
        // A missing status or a missing new entry never triggers a redraw. Any poll always does.
        if (status == null) return false

        if (afterData == null) return false

        if (afterData.poll != null) {
            // 投票データがあるなら無条件で再描画対象とする
            logger.dd("$position : 投票データがあるので無条件で再レンダリング対象とする")
            return true
        }

        val rtStatus = status.getRetweetedStatusOrStatus()
        // Without an earlier entry, the baselines come from the status itself, and the reply
        // baseline is 0. Example: favoriteCount 5 and retweetCount 2 on the status, with new data
        // like 5, RT 2 and reply 3. The reply baseline 0 differs from 3, so the row is redrawn.
        val likeCount = beforeData?.likeCount ?: rtStatus.favoriteCount
        val likeCount2 = afterData.likeCount
        val retweetCount = beforeData?.retweetCount ?: rtStatus.retweetCount
        val retweetCount2 = afterData.retweetCount
        val replyCount = beforeData?.replyCount ?: 0
        val replyCount2 = afterData.replyCount
        return if (likeCount == likeCount2 && retweetCount == retweetCount2 && replyCount == replyCount2) {
            // カウントに変化なし
            if (beforeData == null) {
                // 変更前データがない場合のみ動画の有無を調べる
                var hasVideo = false
                for (media in afterData.medias) {
                    if (media.type == Media.Type.Video) {
                        hasVideo = true
                        break
                    }
                }
                if (hasVideo) {
                    // 動画がある場合のみ再描画対象とする
                    logger.dd("$position : [" + rtStatus.headingText() + "], 動画があるので再描画")
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            logger.dd("$position : [" + rtStatus.headingText() + "], like[" + likeCount + " -> " + likeCount2 + "], RT[" + retweetCount + " -> " + retweetCount2 + "], reply[" + replyCount + " -> " + replyCount2 + "]")
            true
        }
    }

    /**
     * This does not compare old and new data. It reports true whenever the first link data has an
     * image URL of at least one character and the link area is enabled for the status, so such a
     * row is marked on every call. linkAreaDataStat is only logged.
     */
    private fun isLinkDataUpdated(position: Int, status: Status): Boolean {
        // リンクデータの有無の検査
        val linkData = LinkAreaDelegate.getFirstLinkComplementaryData(status)
        val linkAreaDataStat = if (linkData != null) 1 else 0
        val imageUrlLength = linkData?.imageUrl?.length
        if (imageUrlLength != null && imageUrlLength >= 1 && LinkAreaDelegate.isEnableLinkArea(status, logger)) {
            logger.dd("$position : [" + status.headingText() + "], has urls with image, stat[" + linkAreaDataStat + "], url[" + imageUrlLength + "]")
            return true
        }
        return false
    }

    fun notifyUpdatedRows(beforeMap: LongSparseArray<TweetComplementaryData>, complementaryMap: LongSparseArray<TweetComplementaryData>) {
        val layoutManager = f.mRecyclerViewPresenter.layoutManager
        var firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        // If nothing is visible, the view model is not notified at all.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION || lastVisibleItemPosition == RecyclerView.NO_POSITION) {
            logger.dd("補完不要(no visible item)")
        } else {
            val updatedIndexes = mutableListOf<Int>()

            // 現在表示中のアイテムを調べる
            while (firstVisibleItemPosition <= lastVisibleItemPosition) {
                val data = f.viewModel.mStatusList[firstVisibleItemPosition]
                // Non-status rows and rows without a status are skipped.
                if (data.type == ListData.Type.STATUS) {
                    val status = data.castAs(StatusListData::class.java).status
                    if (status != null) {
                        // Retweets are keyed by the original tweet's id, so a retweet and its
                        // original read the same map entries.
                        val targetId = status.getRetweetedStatusOrStatus().id

                        val beforeData = beforeMap[targetId]
                        val afterData = complementaryMap[targetId]
                        // The link check runs only when isUpdated returns false.
                        if (isUpdated(firstVisibleItemPosition, beforeData, afterData, status) || isLinkDataUpdated(firstVisibleItemPosition, status)) {
                            updatedIndexes.add(firstVisibleItemPosition)
                        }
                    }
                }

                firstVisibleItemPosition++
            }
            logger.dd("補完データ, before[" + beforeMap.size() + "], new[" + complementaryMap.size() + "], updatedIndexes[" + updatedIndexes.joinToString(",") + "]")

            // This is called even when no row was marked.
            f.viewModel.notifyListDataChangedWithComplementaryRendering(updatedIndexes)
        }
    }


}
