/*
 * Fills a Mastodon conversation list with the chain of earlier replies and merges single fetched
 * statuses into it. The loading path waits briefly for the fragment's adapter, follows inReplyToId
 * links through the in-memory status cache, then scrolls back to the originally requested status.
 * reflectStatusToList takes a fetch result: on success it swaps the matching loader row for the
 * status, and on failure it resets loader rows to not-loading. Insertions go before a trailing
 * dummy spacer, which is removed first and re-added afterwards, and every change ends with a
 * list-changed notification.
 */
package com.fennoria.pf_fediverse.mst_conversation.presenter

import android.widget.Toast
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core.data.OneStatusLoaderListData
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_fediverse.appendMstStatus
import com.fennoria.pf_fediverse.mst_conversation.MstConversationTimelineFragment
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstPreviousReplyPresenter(
    private val f: MstConversationTimelineFragment
) {

    private val logger = f.logger
    private val viewModel = f.viewModel

    /**
     * Polls every 10 ms for at most 500 ms, returning as soon as mAdapter is set; on timeout it
     * returns silently, so callers go on even if the adapter is still null.
     */
    private suspend fun delayUntilAdapterReady() {
        val maxPeriod = 500
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() < start + maxPeriod) {
            if (f.mAdapter != null) {
                return
            }
            logger.dd { "adapter が準備できるまで待機中..." }
            delay(10)
        }
    }

    /**
     * Walks the reply chain backwards through sMstStatusCache and returns the id it stopped at. It
     * stops after 100 statuses, at a null or "-1" id, or at the first id that is not cached.
     */
    private fun loadPreviousReplyStatusFromCache(fromPreviousReplyStatusId: String?): String? {
        var count = 0

        // The spacer is taken off first so that statuses land before it; it is added back after
        // the loop.
        viewModel.statusListOperator.removeLastDummySpacer()

        var targetId = fromPreviousReplyStatusId
        while (true) {
            if (count >= 100) {
                break
            }
            if (targetId == null || targetId == "-1") {
                break
            }
            val status = FediverseDBCache.sMstStatusCache[targetId]
            // When shown from the bottom, each older status is inserted at 0, so the oldest ends
            // up on top. Otherwise a parent and then a grandparent are appended one after the
            // other, going downward.
            val position = if (f.showConversationFromBottom) 0 else viewModel.statusListSize
            if (status == null) {
                logger.dd { "未ロードなのでここでストップ" }
                break
            }

            val createdAt = TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(f.context, status.createdAt)
            logger.dd { "[$count] -> @${status.account?.acct} $createdAt" }

            viewModel.statusListOperator.appendMstStatus(position, status)
            // 次の返信元をチェック
            targetId = status.inReplyToId
            ++count
        }

        // 疑似列追加
        viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
        return targetId
    }

    suspend fun loadPreviousReplyStatusOrFetchPagers(
        fromPreviousReplyStatusId: String?,
        targetStatusId: String
    ) {

        // adapter の準備待ち
        delayUntilAdapterReady()

        // キャッシュから読み込む
        loadPreviousReplyStatusFromCache(fromPreviousReplyStatusId)

        logger.dd { "当初の対象ツイートにスクロール: ${viewModel.statusListSize}" }
        // Older statuses were inserted around the target, so scrolling to targetStatusId with a
        // zero offset brings the requested status back into view.
        f.mRecyclerViewPresenter.restoreScrollPos(
            f.activity,
            RecyclerViewScrollInfoHelper.ScrollInfo(
                0,
                0,
                targetStatusId
            )
        )
        logger.dd { "ページャがないので終了" }
    }

    /**
     * A null status means the single-status fetch failed.
     */
    fun reflectStatusToList(status: Status?) {
        if (status == null) {
            // 読み込み失敗
            logger.dd { "ローディング状態の Paging オブジェクトを元に戻す" }
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            // 読み込み成功(ST1件取得)

            // 最終更新日時を記録
            f.pagerFragmentViewModel.setLastLoadedTime()

            // 最後のダミーとページャを削除する
            viewModel.statusListOperator.removeLastDummySpacerAndPager()

            // 読み込み中フラグのページャリストデータを削除
            run ro@ {
                // Removes only ONE_STATUS_LOADER rows whose inReplyToStatusId matches the fetched
                // status id; loader rows for other statuses stay.
                viewModel.statusListOperator.removeListData { data ->
                    if (data.type == ListData.Type.ONE_STATUS_LOADER) {
                        val pageData = data.castAs(OneStatusLoaderListData::class.java)
                        return@removeListData pageData.inReplyToStatusId.toString() == status.id
                    }
                    false
                }
            }

            // 対象ステータスを追加
            viewModel.statusListOperator.appendMstStatus(
                if (f.showConversationFromBottom) 0 else viewModel.statusListSize,
                status
            )

            // ダミースペーサーを最後に追加
            viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
        }

        // 変更を通知
        viewModel.notifyListDataChanged()

        // 未読数の更新を通知
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * Private-account failures get a Toast; every other failure, including a null exception, goes
     * to handleException.
     */
    fun showErrorMessage(cannotViewPrivateUserStatus: Boolean, exception: MastodonException?) {
        if (cannotViewPrivateUserStatus) {
            logger.i("private のツイートっぽいのでメッセージを表示する")
            Toast.makeText(
                f.context,
                R.string.cannot_view_private_account_tweet,
                Toast.LENGTH_LONG
            ).show()
        } else {
            f.pagerFragmentViewModel.handleException(exception)
        }
    }

}
