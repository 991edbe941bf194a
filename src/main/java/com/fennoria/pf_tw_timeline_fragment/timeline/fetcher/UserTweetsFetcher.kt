/*
 * Fetches a user's tweets for a user-tweet pane, merges them into a copy of the current status
 * list and reflects the merged result into the fragment's list while keeping the scroll position.
 * fetchAsync runs the repository call inside networkLoading and gets back a pair of merge result
 * and last subscription tweet. It then sends the new tweet IDs, picks scroll info (possibly
 * skipping a pinned tweet at the top) and hands the same list copy to MergedDataReflector. Any
 * failure is logged, and the user is only told about it while the activity is in the foreground.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.usecase.UserTweetsUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_repository.repository.UserTweetsRepository
import java.util.LinkedList
import kotlinx.coroutines.yield
import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException

/**
 * The fragment's pager view model and logger are read once, when the fetcher is constructed.
 */
class UserTweetsFetcher(private val f: TwTimelineFragment) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger

    suspend fun fetchAsync(paging: Paging, fetch: ScrollPosAfterFetch) {
        // This check sits outside the try, so a wrong pane type reaches the caller as an
        // IllegalArgumentException instead of going to the error handling below.
        if (f.paneType != PaneType.TW_USER_TWEET) {
            throw IllegalArgumentException("illegal paneType[" + f.paneType + "]")
        }

        try {
            // When treatMutedUser returns true, the fetch ends before any network access.
            if (UserTweetsUtil(f).treatMutedUser()) return

            // reflectMergedDataToList()まで同じリストのインスタンスを使う
            val list = LinkedList(f.viewModel.mStatusList)
            // Twitterアクセス部
            val result = FragmentCoroutineUtil.networkLoading(f) {
                // A new repository is built on every call, tied to the pager view model's
                // coroutine scope.
                val timelineRepository =
                    UserTweetsRepository(
                        logger,
                        pagerFragmentViewModel.lastTwitterRequestDelegate,
                        pagerFragmentViewModel.viewModelScope,
                    )
                val paneInfo = pagerFragmentViewModel.paneInfo
                val accountId = pagerFragmentViewModel.tabAccountIdWIN.accountId
                // The repository gets the copied list rather than mStatusList, so the view model's
                // list stays as it was until reflection.
                timelineRepository.fetchAsync(paneInfo, paging, accountId, list)
            }
            // 以下、成功した場合の画面操作系の処理
            val mergeResult = result.first
            val lastSubscriptionTweet = result.second
            logger.dd("done, start after logic")

            // UI Update
            val tabKey = f.paneInfo.tabKey
            pagerFragmentViewModel.setLastLoadedTime()
            // Gives other coroutines a chance to run, and lets a cancelled job stop here before
            // any UI work.
            yield()

            // 新着ツイートのIDを通知
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(mergeResult.newTweets)

            // Decides whether getScrollInfo should ignore a pinned tweet at the top when it saves
            // the scroll anchor.
            val isSkip = isSkipPinnedTweetToSaveScrollInfo(mergeResult.newTweetCount, lastSubscriptionTweet)

            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo(isSkip)
            logger.dd("[{elapsed}ms]: getScrollInfo[$scrollInfo]")
            // The start time is taken once, so the second elapsed log also counts the unread-count
            // update.
            var eTime = System.currentTimeMillis()
            MergedDataReflector(
                f,
                f.viewModel,
                fetch,
            ).reflectMergedDataToList(mergeResult, list, scrollInfo)
            logger.ddWithElapsedTime("reflected to the list [$tabKey] elapsed[{elapsed}ms]", eTime)

            // update view
            f.mainActivityViewModel.unreadCountUpdated.call()
            logger.ddWithElapsedTime("UI Updated [$tabKey] elapsed[{elapsed}ms]", eTime)
            // Reply and DM loaders are started only when the home screen is showing.
            if (f.mainActivityViewModel.isHome()) {
                f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext(),
                )
                f.twitterFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(
                    f.mainActivityViewModel,
                    f.requireContext(),
                )
            }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // 非アクティブならToast等は出さない
            val fennoRiaActivity = f.fennoRiaActivity
            // When the activity is null or in the background, the error is only logged.
            if (fennoRiaActivity != null && fennoRiaActivity.mIsForeground) {
                if (e is TwitterException) {
                    // 非公開アカウントのTLなら警告Toastを出す
                    if (SharedUtil.showPrivateAccountTimelineWarningToast(fennoRiaActivity, e)) {
                        logger.ii("private のTLは見れなくて当然なので無視する")
                        // ユーザーTLのデッキならプロフィールタブに移動する
                        if (fennoRiaActivity.viewModel.intentData.deckType == DeckType.TW_USERTIMELINE) {
                            fennoRiaActivity.mainUseCaseProvider.moveTabPresenter(fennoRiaActivity)
                                .moveToProfileTab()
                        }
                    } else {
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
                    }
                } else {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
                }
            } else {
                logger.ww("バックグラウンドなので終了する")
            }
        }
    }

    /**
     * For example, 3 new tweets with a subscription tweet gives true. 1 new tweet with a
     * subscription tweet gives false, because the second check needs a null tweet. A null tweet
     * with a pinned StatusListData at index 0 gives true.
     */
    private fun isSkipPinnedTweetToSaveScrollInfo(
        newTweetCount: Int,
        lastSubscriptionTweet: Status?,
    ): Boolean {
        if (newTweetCount >= 2) {
            if (lastSubscriptionTweet != null) {
                return true
            }
        }

        // 既存リストの先頭が固定ツイートかどうか
        if (lastSubscriptionTweet == null) {
            // The size check keeps an empty list from being indexed, and an empty list returns
            // false.
            if (f.viewModel.mStatusList.size >= 1) {
                val listData = f.viewModel.mStatusList[0]
                if (listData is StatusListData && listData.pinnedTweet) {
                    return true
                }
            }
        }
        return false
    }

}
