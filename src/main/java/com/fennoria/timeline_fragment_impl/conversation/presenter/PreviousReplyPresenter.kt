/*
 * Walks a conversation backwards from a status along its in-reply-to ids and inserts each reply
 * into the view model's status list. A call first waits briefly for the adapter. Each round then
 * adds every reply it can get locally, and at the first missing id inserts a one-status loader
 * pager. That pager's status is fetched over the network, reflected into the list, and the next
 * round continues from its reply target. Replies go to position 0 when the conversation is shown
 * from the bottom and to the list end otherwise, with a dummy spacer kept at the tail and
 * notifyListDataChanged after each change.
 */
package com.fennoria.timeline_fragment_impl.conversation.presenter

import android.widget.Toast
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.conversation.ConversationTimelineFragment
import com.fennoria.timeline_fragment_impl.conversation.repository.OneStatusTwitterDataStore
import com.fennoria.timeline_fragment_impl.conversation.util.ConversationUtil
import kotlinx.coroutines.delay
import twitter4j.Status
import twitter4j.TwitterException

class PreviousReplyPresenter(private val f: ConversationTimelineFragment) {
    private val logger = f.logger
    private val viewModel = f.viewModel

    /**
     * Runs at most five rounds of local filling followed by one network fetch, and stops early
     * when the chain ends, no matching pager exists or a fetch fails.
     */
    suspend fun loadPreviousReplyStatusOrFetchPagers(statusId: Long, scrollStatusId: Long) {
        var targetInReplyToStatusId: Long = statusId

        // ※ mAdapter 等が準備できたかチェックするためタイマーで監視
        delayUntilAdapterReady()

        // 指定回数分だけキャッシュからのデータ読み込みを試す
        val loadTrialCount = 5
        for (loadCount in 1 until loadTrialCount + 1) {
            // localCache ベースの処理( inReplyToStatusId が選択された行内容の表示)
            val (newInReplyToStatusId, insertPager) = loadPreviousReplyStatusFromCacheOrAddPager(targetInReplyToStatusId)
            targetInReplyToStatusId = newInReplyToStatusId
            logger.dd("当初の対象ツイートにスクロール: ${viewModel.statusListSize}")
            // Re-applies the scroll after every round so the view stays on scrollStatusId while
            // older replies are inserted above or below it.
            f.mRecyclerViewPresenter.restoreScrollPos(f.activity, RecyclerViewScrollInfoHelper.ScrollInfo(0, 0, scrollStatusId))
            // insertPager is false when the walk reached an id of 0 or less, or hit the 100-step
            // limit without finding a gap.
            if (!insertPager) {
                // 表示されていないステータスなし+ネットからも取得しない = ここで終わり
                logger.dd("ページャがないので終了")
                return
            }

            logger.dd("会話自動ロードカウント[$loadCount]")

            // 少し待ってからネットワークアクセス
            delay(100)

            // Looks up the pager that the previous step inserted for the current target id, which
            // the fetch below depends on.
            val oneStatusLoaderData = viewModel.mStatusList.firstOrNull {
                it.type == ListData.Type.ONE_STATUS_LOADER && it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId == targetInReplyToStatusId
            }
            if (oneStatusLoaderData == null) {
                logger.ww("遅延ロード開始[$loadCount] [$targetInReplyToStatusId] => NotFound")
                return
            }

            // 遅延ロード開始
            logger.dd("遅延ロード開始[$loadCount] [$targetInReplyToStatusId]")
            // Marks the pager as loading and refreshes the list before the fetch so the row shows
            // its loading state while the request runs.
            oneStatusLoaderData.setPagerLoading(true)
            viewModel.notifyListDataChanged()
            val inReplyToStatusId = (oneStatusLoaderData as OneStatusLoaderListData).inReplyToStatusId
            val result = f.mainActivityViewModel.topProgressBarLoading {
                OneStatusTwitterDataStore(f, inReplyToStatusId).fetchAsync()
            }
            // The result destructures into the fetched status (or null), a private-tweet flag and
            // the exception.
            val (resultStatus, isPrivateResultTweetLike, e) = result
            logger.dd("result[${resultStatus?.id}]")
            // Called before the null check so a failed fetch still clears the pager's loading
            // state.
            reflectStatusToList(resultStatus)
            ConversationUtil.dumpStatusList("取得データ配置、ダミースペーサー、ページャ追加後", f)
            if (resultStatus == null) {
                // 失敗した場合は終了
                showErrorMessage(isPrivateResultTweetLike, e)
                return
            }
            // Later rounds start from the fetched status's reply target, so any cached ancestors
            // are added again without network access.
            targetInReplyToStatusId = resultStatus.inReplyToStatusId
        }
    }

    /**
     * Returns the id where the walk stopped and whether a loader pager was inserted there. For
     * example, a chain A -> B -> C where C replies to 0 appends three statuses and returns (0,
     * false).
     */
    private fun loadPreviousReplyStatusFromCacheOrAddPager(statusId: Long): Pair<Long, Boolean> {
        // １回目からのスペーサーは最後尾に移動させておく
        viewModel.statusListOperator.removeLastDummySpacer()

        var insertPager = false
        var inReplyToStatusId = statusId

        val maxLoop = 100
        var loadCount = 0
        // Caps one pass at 100 statuses and ends when the reply id is 0 or below.
        while (loadCount < maxLoop && inReplyToStatusId > 0) {
            val status = DBCache.sStatusCache.d(inReplyToStatusId)
            val insertPos = if (f.showConversationFromBottom) {
                // 末尾起点の場合は新しくできた下側の会話スレッドに追加したいので、直前に差し込む
                //  追加した要素は下に下がっていくが追加順は維持されるので会話スレッドの時系列順のまま保持される
                0
            } else {
                viewModel.statusListSize
            }

            if (status == null) {
                // キャッシュに無いIDが見つかったので返信先IDを保持
                logger.dd("未ロードなので専用ページャ生成")
                // The pager takes the same insert position as the statuses, so it sits at the open
                // end of the thread.
                viewModel.mStatusList.add(insertPos, OneStatusLoaderListData(inReplyToStatusId))
                insertPager = true
                break
            }

            // キャッシュから取得して追加
            val text = status.user?.screenName + " " + TPDateTimeUtil.formatDateTextOrElapsedTime(f.context, status.createdAt)
            logger.dd("[" + loadCount + "] -> @" + text)
            viewModel.statusListOperator.appendStatus(insertPos, status)

            // 次の対象データ設定
            inReplyToStatusId = status.inReplyToStatusId
            loadCount++
        }
        // 最後にスペーサーを追加
        viewModel.statusListOperator.addDummySpacer()
        // 即座の配置更新が必要な処理なので即更新
        viewModel.notifyListDataChanged()
        return Pair(inReplyToStatusId, insertPager)
    }

    /**
     * Polls every 10 ms for up to 500 ms and returns silently on timeout, so the caller continues
     * even without an adapter.
     */
    private suspend fun delayUntilAdapterReady() {
        // 一定時間内に終わらなければアウト
        val endMsec = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < endMsec) {
            if (f.mAdapter != null) {
                return
            }
            logger.dd("adapter が準備できるまで待機中...")
            delay(10)
        }
    }

    /**
     * A null status resets every loading one-status pager, and a fetched one replaces its own
     * pager.
     */
    fun reflectStatusToList(status: twitter4j.Status?) {
        if (status == null) {
            // 取得失敗したので、取得中状態の Paging ステータスオブジェクトを元に戻す(de-loading)
            logger.dd("ローディング状態の Paging オブジェクトを元に戻す")
            viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
        } else {
            // 取得できたので整形して返信ツイートを差し込む
            f.pagerFragmentViewModel.setLastLoadedTime()
            // スペーサーとPagerを消去+ステータス追加+スペーサー追加
            viewModel.statusListOperator.removeLastDummySpacerAndPager()
            // 取得したステータスのページャは削除
            viewModel.statusListOperator.removeListData {
                // Removes only the pager whose target id equals the fetched status id.
                it.type == ListData.Type.ONE_STATUS_LOADER && it.castAs(OneStatusLoaderListData::class.java).inReplyToStatusId == status.id
            }
            // 新規追加
            val openMode = if (f.showConversationFromBottom){
                // 末尾起点モードの場合は新しくできた下側の会話スレッドに追加したいので、直前に差し込む
                //  追加した要素は下に下がっていくが追加順は維持されるので会話スレッドの時系列順のまま保持される
                0
            } else {
                viewModel.statusListSize
            }
            viewModel.statusListOperator.appendStatus(openMode, status)
            viewModel.statusListOperator.addDummySpacer()
        }
        // 配置更新が必要な処理なので即更新
        viewModel.notifyListDataChanged()
        // Runs for both outcomes, after the list refresh.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /**
     * A likely-private result gets a dedicated toast, and every other failure goes to the common
     * Twitter error toast.
     */
    fun showErrorMessage(isPrivateResultTweetLike: Boolean, e: TwitterException?) {
        if (isPrivateResultTweetLike) {
            logger.i("private のツイートっぽいのでメッセージを表示する")
            Toast.makeText(f.context, R.string.cannot_view_private_account_tweet, Toast.LENGTH_LONG).show()
        } else {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.context, e!!)
        }
    }
}
