/*
 * Loads a user's tweets for a USER_TWEET pane and applies them to the fragment's list. fetchAsync
 * stops early for muted users, snapshots the current list, and fetches and merges tweets through
 * the repository under a network-loading wrapper. It then records the load time, announces new
 * tweet ids, saves the scroll position and reflects the merge into the list. In home mode it also
 * starts the reply and DM loaders, then starts the deletable-tab check. Any failure is logged, and
 * a toast is shown only while the activity is in the foreground.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.reflector.MergedDataReflector
import com.fennoria.timeline_fragment_impl.timeline.usecase.UserTweetsUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.repository.UserTweetsRepository

import java.util.LinkedList

import kotlinx.coroutines.yield

import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException

class UserTweetsFetcher(
    private val f: TimelineFragment,
) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val logger = f.logger
    /**
     * Returns true when at least two new tweets arrived and firstStatus is non-null, or when
     * firstStatus is null and the list head is a pinned StatusListData. For example, a count of 1
     * with a non-null firstStatus gives false.
     */
    private fun isSkipPinnedTweetToSaveScrollInfo(
        howManyResultCount: Int,
        firstStatus: Status?,
    ): Boolean {
        if (howManyResultCount >= 2 && firstStatus != null) return true

        // 先頭の ListData を見て、それがピン留めツイートかどうかを判断する
        if (firstStatus == null && f.viewModel.mStatusList.size >= 1) {
            val listData = f.viewModel.mStatusList[0]
            if (listData is StatusListData && listData.pinnedTweet) {
                return true
            }
        }
        return false
    }

    suspend fun fetchAsync(paging: Paging, scrollPosAfterFetch: ScrollPosAfterFetch) {
        // This sits outside the try, so a wrong pane type throws IllegalArgumentException to the
        // caller instead of reaching the error toast.
        require(f.paneType == PaneType.USER_TWEET) { "illegal paneType[${f.paneType}]" }

        try {
            // ミュートユーザーチェック
            // ミュートユーザーのタイムラインが開かれようとしていたらタイムラインを開かずに終了する
            if (UserTweetsUtil(f).treatMutedUser()) {
                // タイムラインを開かずに終了する
                return
            }

            // 既存リストデータをコピーしておく
            val currentListData = LinkedList<ListData>(f.viewModel.mStatusList)

            // ツイート取得
            val merged =
                FragmentCoroutineUtil.networkLoading(f) {
                    val repository = UserTweetsRepository(
                        logger,
                        pagerFragmentViewModel.lastTwitterRequestDelegate,
                        pagerFragmentViewModel.viewModelScope
                    )
                    repository.fetchAsync(
                        pagerFragmentViewModel.paneInfo,
                        paging,
                        pagerFragmentViewModel.tabAccountId,
                        currentListData
                    )
                }
            // The pair's first element carries newTweets and newTweetCount; its second is passed
            // on below as firstStatus for the pinned-tweet decision.
            val mergedStatuses = merged.first

            // 結果反映
            logger.dd("done, start after logic")
            val tabKey = f.paneInfo.getTabKey()

            // 最終読み込み時刻の更新
            pagerFragmentViewModel.setLastLoadedTime()

            // A suspension and cancellation point; a cancellation here lands in the catch below
            // like any other Throwable.
            yield()

            // 新着ツイートを補完対象として通知する
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(mergedStatuses.newTweets)

            // マージ＆Activity反映前に画面上のツイート位置を保存しておく
            val scrollInfo = f.mRecyclerViewPresenter
                .getScrollInfo(isSkipPinnedTweetToSaveScrollInfo(mergedStatuses.newTweetCount, merged.second))
            logger.dd("[{elapsed}ms]: getScrollInfo[$scrollInfo]")

            // 取得データ反映
            val beginTime = System.currentTimeMillis()
            MergedDataReflector(f, scrollPosAfterFetch).reflectMergedDataToList(
                mergedStatuses, currentListData, scrollInfo
            )
            logger.ddWithElapsedTime("reflected to the list [$tabKey] elapsed[{elapsed}ms]", beginTime)
            f.mainActivityViewModel.unreadCountUpdated.call()
            logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", beginTime)

            // 新着ステータスローダーを起動する
            // ※ホームモードのときのみ
            if (f.mainActivityViewModel.isHome) {
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel, f.requireContext()
                )
                pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel, f.requireContext()
                )
            }

            // 削除可能なタブレコードのチェックを開始する
            f.startDeletableTabRecordsChecker(tabKey)
        } catch (ignore: Throwable) {
            logger.ee("catch")
            logger.ee(ignore)

            val activity = f.fennoRiaActivity
            // With no activity or a background activity, the error is only logged and no toast is
            // shown.
            if (activity == null || !activity.mIsForeground) {
                // バックグラウンドの場合はスキップする
                logger.ww("バックグラウンドなので終了する")
                return
            }

            // 非公開アカウントのタイムラインなら警告を表示する
            if (ignore is TwitterException && SharedUtil.showPrivateAccountTimelineWarningToast(activity, ignore)) {
                logger.ii("private のTLは見れなくて当然なので無視する")

                // ユーザータイムライン表示の場合はプロフィールタブに戻す
                if (activity.viewModel.intentData.deckType == DeckType.USERTIMELINE) {
                    activity.mainUseCaseProvider.moveTabPresenter(activity).moveToProfileTab()
                }
            } else {
                // エラーメッセージを表示する
                CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, ignore)
            }
        }
    }
}
