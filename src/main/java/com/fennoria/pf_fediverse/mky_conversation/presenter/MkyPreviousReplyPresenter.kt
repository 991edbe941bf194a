/*
 * Walks a Misskey reply chain backwards through the note cache and inserts each note into the
 * conversation list held by the fragment's view model. It then restores the scroll position to a
 * focus note. Every list edit first removes the trailing dummy spacer, or spacer plus pager, and
 * re-adds the spacer afterwards, so the spacer stays the last item. Notes fetched later are merged
 * into the same list by replacing their loader entry. Fetch failures are shown either as a
 * private-note toast or through the pager view model's exception handling.
 */
package com.fennoria.pf_fediverse.mky_conversation.presenter

import android.widget.Toast
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core.data.OneStatusLoaderListData
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_fediverse.appendMkyNote
import com.fennoria.pf_fediverse.mky_conversation.MkyConversationTimelineFragment
import com.fennoria.public_resource.R
import kotlinx.coroutines.delay
import misskey4j.MisskeyException
import misskey4j.entity.Note

class MkyPreviousReplyPresenter(private val fragment: MkyConversationTimelineFragment) {
    private val logger = fragment.logger
    private val viewModel = fragment.viewModel

    /**
     * Checks the adapter every 10 ms for at most 500 ms. After that limit it returns silently even
     * if the adapter is still null, so the caller goes on regardless.
     */
    private suspend fun delayUntilAdapterReady() {
        val delayLimit = 500
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() < start + delayLimit) {
            if (fragment.mAdapter != null) {
                break
            }
            logger.dd { "adapter が準備できるまで待機中..." }
            delay(10)
        }
    }

    // @return 次に読み込むべきステータスのID
    private fun loadPreviousReplyNoteFromCache(idInitialTarget: String?): String? {
        // Removing the spacer first lets new notes be appended ahead of it; it is added back after
        // the loop.
        viewModel.statusListOperator.removeLastDummySpacer()
        var idTarget = idInitialTarget
        var loopCount = 0
        // Stops after 100 notes, or when the id is null or "-1". Example: if three cached notes
        // are chained and the third has a null replyId, the loop runs three times and returns
        // null.
        while (loopCount < 100 && idTarget != null && idTarget != "-1") {
            // キャッシュからノートを取得する, 無ければ抜ける
            val note = FediverseDBCache.sMkyNoteCache[idTarget]
            // When showing from the bottom, each older parent goes in at index 0, so the oldest
            // note ends up on top; otherwise each one is appended at the end.
            val insertIndex = if (fragment.showConversationFromBottom) 0 else viewModel.statusListSize
            // An uncached id ends the walk, and that id is what gets returned.
            if (note == null) {
                // 未ロードなので取得ループ終了
                logger.dd { "未ロードなのでここでストップ" }
                break
            }
            val dateText = TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(
                fragment.context,
                note.createdAt
            )
            logger.dd { "[$loopCount] -> @" + note.user?.getScreenNameWithHost() + " " + dateText }
            // リストに追加する
            viewModel.statusListOperator.appendMkyNote(insertIndex, note)

            // 次のリプライ先のノートIDを指定
            idTarget = note.replyId
            loopCount++
        }
        viewModel.statusListOperator.addDummySpacer(fragment.mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
        // Returns the first id that was not processed: an uncached id, null, "-1", or the id after
        // 100 notes. The caller shown here ignores it.
        return idTarget
    }

    //
    // 前のステータスの読み込み要求をする
    //
    suspend fun loadPreviousReplyNoteOrFetchPagers(
        idStart: String?, // 読み込み開始ステータスID
        idFocus: String
    ) { // カーソル復元用フォーカスID
        // adapter が準備できるまで待機する
        delayUntilAdapterReady()

        // キャッシュからノートを取得する、無ければ抜ける
        loadPreviousReplyNoteFromCache(idStart)
        logger.dd { "当初の対象ノートにスクロール: " + viewModel.statusListSize }

        // Offsets of 0 together with idFocus scroll back to the note the conversation was opened
        // on.
        fragment.mRecyclerViewPresenter.restoreScrollPos(
            fragment.activity,
            RecyclerViewScrollInfoHelper.ScrollInfo(0, 0, idFocus)
        )

        logger.dd { "ページャがないので終了" }
    }

    fun reflectNoteToList(note: Note?) {
        // A null note means the fetch failed, so any ONE_STATUS_LOADER rows are only switched back
        // out of their loading state.
        if (note == null) {
            logger.dd { "ローディング状態の Paging オブジェクトを元に戻す" }
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            // 最終読み込み時刻を更新する
            fragment.pagerFragmentViewModel.setLastLoadedTime()
            // 「空白＋ローダー」を削除する
            viewModel.statusListOperator.removeLastDummySpacerAndPager()
            // Drops only the loader whose inReplyToStatusId, compared as a string, equals the
            // fetched note's id.
            viewModel.statusListOperator.removeListData {
                // 対象ノートの ONE_STATUS_LOADER をリストから削除
                it.type == ListData.Type.ONE_STATUS_LOADER && it.castAs<OneStatusLoaderListData>()
                    .inReplyToStatusId.toString() == note.id
            }
            // ステータスを追加
            val insertIndex = if (fragment.showConversationFromBottom) 0 else viewModel.statusListSize
            viewModel.statusListOperator.appendMkyNote(
                insertIndex,
                note
            )
            viewModel.statusListOperator.addDummySpacer(fragment.mainActivityViewModel.dummySpacerRatio)
        }

        // Runs on both paths, so the list and unread count refresh even after a failed fetch.
        viewModel.notifyListDataChanged()
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    fun showErrorMessage(isMkyPrivacyStatusRetrieve: Boolean, e: MisskeyException?) {
        // The flag alone picks the branch; the exception is only used on the generic path.
        if (isMkyPrivacyStatusRetrieve) {
            // private アカウントの書き込みを取得しようとしてエラーになっただけのため
            // メッセージのみ表示
            logger.i("private のノートっぽいのでメッセージを表示する")
            Toast.makeText(
                fragment.context,
                R.string.cannot_view_private_account_tweet,
                Toast.LENGTH_LONG
            ).show()
        } else {
            // 通常エラー
            fragment.pagerFragmentViewModel.handleException(e)
        }
    }
}
