/*
 * Rebuilds the earlier part of a Misskey conversation by following reply ids through the in-memory
 * note cache and putting each cached note into the timeline list, then scrolls back to the note
 * first shown. The entry point waits briefly for the fragment's adapter, runs the cache walk, and
 * then restores the scroll position. A single fetched note is handled separately: a null note
 * returns loader rows to not loading, and a real note takes the place of its matching loader row.
 * Each list change ends by re-adding a dummy spacer and notifying the view model, and error
 * display picks a private-note toast or the common error message.
 */
package com.fennoria.pf_mky_timeline_fragment.conversation.presenter

import android.widget.Toast
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_mky_timeline_fragment.conversation.MkyConversationTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import misskey4j.MisskeyException
import misskey4j.entity.Note

/**
 * 前の会話読み込み管理
 *
 * - cache からのデータ読み込み
 * - ターゲットステータスと連結
 */
class MkyPreviousReplyPresenter(private val conversationFragment: MkyConversationTimelineFragment) {
    private val viewModel: TimelineFragmentViewModelImpl = conversationFragment.viewModel
    private val logger: MyLogger = conversationFragment.logger

    /**
     * Checks every 10 ms for at most about 500 ms whether mAdapter is non-null; on timeout it
     * returns quietly, so the caller carries on without an adapter.
     */
    private suspend fun delayUntilAdapterReady() {
        val timeoutping = System.currentTimeMillis()
        while (System.currentTimeMillis() < timeoutping + 500) {
            if (conversationFragment.mAdapter != null) break
            logger.dd("adapter が準備できるまで待機中...")
            delay(10)
        }
    }

    // キャッシュから前の会話を読み込み、当初の対象ノートにスクロールする
    suspend fun loadPreviousReplyNoteOrFetchPagers(hostAndTargetMisskeyNoteId: String?, oldTopPosInfo: String?) {
        delayUntilAdapterReady()

        // 古い会話をキャッシュから読み込み
        loadPreviousReplyNoteFromCache(hostAndTargetMisskeyNoteId)

        // 当初の対象ノートにスクロール
        logger.dd("当初の対象ノートにスクロール: ${viewModel.statusListSize}")
        // The scroll info uses position 0 and offset 0, so only oldTopPosInfo decides which note
        // is brought back into view.
        conversationFragment.mRecyclerViewPresenter.restoreScrollPos(
            conversationFragment.activity,
            RecyclerViewScrollInfoHelper.ScrollInfo(0, 0, oldTopPosInfo)
        )

        logger.dd("ページャがないので終了")
    }

    /**
     * Returns the id where the walk stopped: null or "-1" when the reply chain ended, or the id of
     * the first note not in the cache; the caller ignores it.
     */
    private fun loadPreviousReplyNoteFromCache(hostAndTargetMisskeyNoteId: String?): String? {
        var targetId = hostAndTargetMisskeyNoteId
        // The trailing spacer is removed first so that notes appended at the end go above it; a
        // new spacer is added after the loop.
        viewModel.statusListOperator.removeLastDummySpacer()
        var i = 0

        // 最大 100 件まで返信元を遡る
        while (i < 100 && targetId != null && targetId != "-1") {
            // A missing cache entry gives null here, which ends the walk below.
            val misskeyNote = DBCache.sMkyNoteCache[targetId] as Note?
            val index: Int = if (conversationFragment.showConversationFromBottom) {
                // Going from the target T to its parent P1 and then P2, inserting at 0 gives P2,
                // P1, T from the top, with the oldest first; appending gives T, P1, P2.
                0
            } else {
                viewModel.statusListSize
            }
            if (misskeyNote == null) {
                logger.dd("未ロードなのでここでストップ")
                break
            }

            val displayDate = TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(
                conversationFragment.context,
                misskeyNote.createdAt
            )
            logger.dd("[$i] -> @${misskeyNote.user?.getScreenNameWithHost()} $displayDate")
            viewModel.statusListOperator.appendMkyNote(index, misskeyNote)
            // Moves on to the note this one replies to; a null replyId ends the loop on the next
            // check.
            targetId = misskeyNote.replyId
            i++
        }

        // 末尾に Dummy Spacer を追加
        viewModel.statusListOperator.addDummySpacer(conversationFragment.mainActivityViewModel.dummySpacerRatio)

        // アダプタへ変更通知
        viewModel.notifyListDataChanged()
        return targetId
    }

    // 前の会話を表示
    fun reflectNoteToList(misskeyNote: Note?) {
        if (misskeyNote == null) {
            // エラー系なので、ローディング状態の Paging オブジェクトを元に戻す
            logger.dd("ローディング状態の Paging オブジェクトを元に戻す")
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            // Only a successful fetch updates the last loaded time.
            conversationFragment.pagerFragmentViewModel.setLastLoadedTime()

            viewModel.statusListOperator.removeLastDummySpacerAndPager()
            // Drops the loader rows whose inReplyToStatusId, as a string, equals this note's id,
            // meaning the placeholders that stood for this note.
            viewModel.statusListOperator.removeListData { it: ListData ->
                it.type == ListData.Type.ONE_STATUS_LOADER &&
                    it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId.toString() == misskeyNote.id
            }
            // Uses the same index rule as the cache walk, so a fetched note lands at the same end
            // of the list as the cached ones.
            viewModel.statusListOperator.appendMkyNote(
                if (conversationFragment.showConversationFromBottom) 0 else viewModel.statusListSize,
                misskeyNote
            )

            // set dummy spacer to the end of the list
            viewModel.statusListOperator.addDummySpacer(conversationFragment.mainActivityViewModel.dummySpacerRatio)
        }
        // Runs in both branches, so the adapter also sees loader rows reset after an error.
        viewModel.notifyListDataChanged()
        conversationFragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * When isPrivateNoteError is false, e must be non-null; otherwise e!! throws.
     */
    fun showErrorMessage(isPrivateNoteError: Boolean, e :MisskeyException?) {
        if (isPrivateNoteError) {
            // private なノートっぽいのでメッセージ表示
            logger.i("private のノートっぽいのでメッセージを表示する")
            Toast.makeText(
                conversationFragment.context,
                R.string.cannot_view_private_account_tweet,
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            // その他エラー
            CoroutineUtil.showCommonErrorMessageToastOrDialog(
                conversationFragment.context,
                e!!
            )
        }
    }

}
