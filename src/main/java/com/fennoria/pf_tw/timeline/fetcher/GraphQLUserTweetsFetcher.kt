/*
 * Loads a user's tweets pane via GraphQLUserTweetsRepository and reflects the merged page into the
 * list while keeping the scroll position. fetchAsync checks the pane type and stops for a muted
 * user. It then hands a copy of the current list to the repository under
 * networkLoadingWithPagerClear and takes scroll info, using the pinned-tweet rule in
 * isSkipPinnedTweetToSaveScrollInfo. Last, it passes the result, the copy and the scroll info to
 * MergedDataReflector. Errors are dropped in the background and handled specially for private
 * accounts; all others go to handleException.
 */
package com.fennoria.pf_tw.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.reflector.MergedDataReflector
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.usecase.UserTweetsUtil
import com.fennoria.timeline_repository.repository_tw.GraphQLUserTweetsRepository

import java.util.LinkedList

import kotlinx.coroutines.yield

import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException

// GraphQLによるユーザのツイート一覧取得
class GraphQLUserTweetsFetcher(private val f: TwTimelineFragment) {

    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger

    /**
     * Returns true in two cases: a pinned tweet came back with at least two new tweets, or none
     * came back but the current first row is a pinned StatusListData. For example, a pinned tweet
     * with a count of 1 gives false, since the second test needs no pinned tweet.
     */
    private fun isSkipPinnedTweetToSaveScrollInfo(newTweetCount: Int, pinnedTweet: Status?): Boolean {
        if (newTweetCount >= 2 && pinnedTweet != null) {
            return true // ピン留めがあり2件以上取得した場合
        }

        if (pinnedTweet == null && f.viewModel.mStatusList.size >= 1) {
            // ピン留めがなく、既に1件以上あれば先頭の行のピン留めをチェックしてみる
            val first = f.viewModel.mStatusList[0]
            if (first is StatusListData && first.pinnedTweet) {
                return true
            }
        }

        return false
    }

    suspend fun fetchAsync(paging: Paging, type: ScrollPosType) {
        // This is thrown outside the try, so a wrong pane type reaches the caller instead of
        // handleException.
        if (f.paneType != PaneType.TW_USER_TWEET) {
            throw IllegalArgumentException("illegal paneType[${f.paneType}]")
        }

        try {
            // ミュートユーザのチェック
            if (UserTweetsUtil(f).treatMutedUser()) {
                // ミュートユーザを開こうとしたので終了
                return
            }

            // The repository fetches into this copy rather than into mStatusList, and the
            // reflector later receives the same copy.
            val statusList = LinkedList<ListData>(f.viewModel.mStatusList)
            val (mergedResult, pinnedTweet) = FragmentCoroutineUtil.networkLoadingWithPagerClear(f.viewModel) {
                GraphQLUserTweetsRepository(
                    logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                ).fetchAsync(
                    pagerFragmentViewModel.paneInfo,
                    paging,
                    pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    statusList
                )
            }
            logger.dd { "done, start after logic" }

            val requestedTabKey = f.paneInfo.tabKey

            pagerFragmentViewModel.setLastLoadedTime()

            yield()

            // Scroll info is taken before reflection, so it describes the list as it was before
            // merging.
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo(isSkipPinnedTweetToSaveScrollInfo(mergedResult.newTweetCount, pinnedTweet))
            logger.dd { "[{elapsed}ms]: getScrollInfo[$scrollInfo]" }

            // Both following logs measure from this mark, so the second one includes the
            // reflection time as well.
            val t1 = System.currentTimeMillis()

            // マージデータのリスト反映
            MergedDataReflector(f, f.viewModel, type)
                .reflectMergedDataToList(mergedResult, statusList, scrollInfo)
            logger.ddWithElapsedTime("reflected to the list [$requestedTabKey] elapsed[{elapsed}ms]", t1)

            f.mainActivityViewModel.unreadCountUpdated.call()
            logger.ddWithElapsedTime("UI Updated [$requestedTabKey] elapsed[{elapsed}ms]", t1)

            if (f.mainActivityViewModel.isHome()) {
                // 一定時間経過していればリプライ先頭データの取得を開始する
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext()
                )
            }

            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)

            // Activityが無いかバックグラウンドの場合は終了する
            val fennoRiaActivity = f.fennoRiaActivity
            // A missing activity, or one not in the foreground, ends error handling with only a
            // log.
            if (fennoRiaActivity == null || fennoRiaActivity.mIsForeground == false) {
                logger.ww("バックグラウンドなので終了する")
                return
            }

            // エラー表示
            if (e is TwitterException && Twitter4JUtil.showPrivateAccountTimelineWarningToast(fennoRiaActivity, e)) {
                // The helper returning true marks an error from a private account's timeline,
                // already shown as a toast, so handleException is skipped.
                logger.ii("private のTLは見れなくて当然なので無視する")

                // ユーザタイムラインのデッキではプロフィールタブに移動する
                if (fennoRiaActivity.viewModel.intentData.deckType == DeckType.TW_USERTIMELINE) {
                    fennoRiaActivity.mainUseCaseProvider.moveTabPresenter(fennoRiaActivity).moveToProfileTab()
                }
            } else {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
