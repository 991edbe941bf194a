/*
 * Builds the earlier part of a Mastodon conversation list by following inReplyToId links through
 * DBCache.sMstStatusCache and inserting each cached status into the fragment's list.
 * loadPreviousReplyStatusOrFetchPagers waits briefly for the fragment's adapter, fills the list
 * from cache, then restores the scroll position using nowAt. reflectStatusToList takes one status
 * fetched later and swaps it in for its loader row, or resets the loading pagers when given null.
 * Insertions remove the trailing dummy spacer first and add it back afterwards, then notify the
 * list.
 */
package com.fennoria.pf_mst_timeline_fragment.conversation.presenter

import android.widget.Toast
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.pf_mst_timeline_fragment.conversation.MstConversationTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstPreviousReplyPresenter(
    private val fragment: MstConversationTimelineFragment
) {
    private val logger: MyLogger = fragment.logger
    private val viewModel: TimelineFragmentViewModelImpl = fragment.viewModel

    /**
     * Polls every 10 ms and gives up after 500 ms, so the caller carries on even if mAdapter is
     * still null.
     */
    private suspend fun delayUntilAdapterReady() {
        // mAdapter が作成されるのを待つ (最大 500msec)
        val start = System.currentTimeMillis()
        val thresholdMsec = 500
        while (System.currentTimeMillis() < start + thresholdMsec) {
            if (fragment.mAdapter != null) {
                break
            } else {
                logger.dd("adapter が準備できるまで待機中...")
                delay(10)
            }
        }
    }

    /**
     * The id returned by the cache walk is not used here; the walk's list changes are followed by
     * the scroll restore.
     */
    suspend fun loadPreviousReplyStatusOrFetchPagers(inReplyToStatusId: String?, nowAt: String?) {
        delayUntilAdapterReady()

        //
        // 前の会話
        //
        loadPreviousReplyStatusFromCache(inReplyToStatusId)

        logger.dd("当初の対象ツイートにスクロール: " + viewModel.statusListSize)

        fragment.mRecyclerViewPresenter.restoreScrollPos(fragment.activity, RecyclerViewScrollInfoHelper.ScrollInfo(0, 0, nowAt))

        logger.dd("ページャがないので終了")
    }

    /**
     * Appends at most 100 statuses and stops at a null id, "-1" or a cache miss, returning the id
     * it stopped at. For a chain A→B→C with C uncached, it inserts A and B and returns C's id.
     * With showConversationFromBottom each status goes to index 0, so B ends up above A; otherwise
     * they are added at the end.
     */
    private fun loadPreviousReplyStatusFromCache(inReplyToStatusId: String?): String? {
        var counter = 0
        viewModel.statusListOperator.removeLastDummySpacer()
        var nextInReplyToStatusId = inReplyToStatusId

        // キャッシュにあるトゥートを inReplyToId でつなげて追加していく
        //  * キャッシュにないトゥートに達したらそこで終了
        while (counter < 100 && nextInReplyToStatusId != null && nextInReplyToStatusId != "-1") {
            // A cache miss yields null, which ends the walk below.
            val inReplyToStatus = DBCache.sMstStatusCache[nextInReplyToStatusId] as Status?

            // idx を取得してから追加する
            val idx = if (fragment.showConversationFromBottom) 0 else viewModel.statusListSize

            // On a miss, nextInReplyToStatusId still holds the uncached id, which becomes the
            // return value.
            if (inReplyToStatus == null) {
                logger.dd("未ロードなのでここでストップ")
                break
            }

            // 処理ログ
            val status = inReplyToStatus
            val str = TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(
                fragment.context, status.createdAt)
            logger.dd("[" + counter + "] -> @" + status.account?.acct + " " + str)

            // リスト表示する
            viewModel.statusListOperator.appendMstStatus(idx, status)

            // 次に向けて変数更新
            nextInReplyToStatusId = status.inReplyToId
            counter++
        }
        // The spacer is added back even when no status was appended, because removeLastDummySpacer
        // ran before the loop.
        viewModel.statusListOperator.addDummySpacer(fragment.mainActivityViewModel.getDummySpacerRatio())

        viewModel.notifyListDataChanged()
        return nextInReplyToStatusId
    }

    /**
     * トゥートをリストに反映する
     *
     * @param status 表示対象のトゥート (nullは表示対象のトゥートがないことを示す)
     */
    fun reflectStatusToList(status: Status?) {
        if (status == null) {
            // もう次がない

            // ロード中状態のPagerをもとに戻す
            logger.dd("ローディング状態の Paging オブジェクトを元に戻す")
            // Only pagers of the ONE_STATUS_LOADER type are reset.
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            // まだ続きがある

            // LastLoadLoadTime を更新
            fragment.pagerFragmentViewModel.setLastLoadedTime()

            // ダミースペースとページャを除去する
            viewModel.statusListOperator.removeLastDummySpacerAndPager()

            // リストから削除
            viewModel.statusListOperator.removeListData {
                // Matches loader rows whose inReplyToStatusId, as a string, equals the fetched
                // status id, so the fetched status replaces its own placeholder.
                it.type == ListData.Type.ONE_STATUS_LOADER
                        && it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId.toString() == status.id
            }

            // 追加
            val idx = if (fragment.showConversationFromBottom) 0 else viewModel.statusListSize
            viewModel.statusListOperator.appendMstStatus(idx, status)

            // ダミースペースを追加
            viewModel.statusListOperator.addDummySpacer(fragment.mainActivityViewModel.getDummySpacerRatio())
        }

        // リスト表示を更新
        viewModel.notifyListDataChanged()
        // Signalled on both branches, after the list has been notified.
        fragment.mainActivityViewModel.getUnreadCountUpdated().call()
    }

    /**
     * When isPrivate is false, e must not be null, or e!! throws.
     */
    fun showErrorMessage(isPrivate: Boolean, e: MastodonException?) {
        if (isPrivate) {
            // 鍵付きの場合
            logger.i("private のツイートっぽいのでメッセージを表示する")
            Toast.makeText(fragment.context, R.string.cannot_view_private_account_tweet, Toast.LENGTH_LONG).show()
        } else {
            // エラーメッセージを表示
            CoroutineUtil.showCommonErrorMessageToastOrDialog(fragment.context, e!!)
        }
    }
}
