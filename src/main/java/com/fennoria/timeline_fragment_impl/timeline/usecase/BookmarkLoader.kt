package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterAcquiredTweet
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.OAuth2Presenter
import com.fennoria.timeline_fragment_impl.timeline.repository.BookmarkTwitterDataRepository
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import db.u2_2
import java.util.LinkedList

class BookmarkLoader(private val f: TimelineFragment) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    // ブックマーク取得
    suspend fun fetchAsync(nextToken: String?, maxResults: Int, scrollPosAfterAcquiredTweet: ScrollPosAfterAcquiredTweet) {
        // Called only for the bookmark pane. The check sits outside the try, so this exception
        // reaches the caller instead of the error dialog.
        if (pagerFragmentViewModel.paneType != PaneType.BOOKMARK) {
            throw IllegalStateException("illegal pane type: " + pagerFragmentViewModel.paneType)
        }

        try {
            // Scroll position is read before the fetch so the merged list can be placed relative
            // to what was on screen.
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("[{elapsed}ms]: getScrollInfo")

            // A copy of the current list; the fetch and the reflector both work from this same
            // snapshot.
            val statusList = LinkedList<ListData>(f.viewModel.mStatusList)

            val mergedList = FragmentCoroutineUtil.networkLoading(f, ListData.Type.TOKEN_PAGER) {
                // フェッチと保存
                val twitterDataRepository = BookmarkTwitterDataRepository(logger, pagerFragmentViewModel)
                // Page size is capped at 100, e.g. 200 becomes 100; smaller values pass unchanged.
                twitterDataRepository.fetchAsync(mPaneInfo, maxResults.coerceAtMost(100), nextToken, pagerFragmentViewModel.tabAccountId, statusList)
            }

            logger.dd("fetch and save done")

            // Store last load time.
            pagerFragmentViewModel.setLastLoadedTime()

            // ステータスリスト更新
            u2_2.a()
            val startTime = System.currentTimeMillis()
            val newDataReflector = NewDataReflector(f, scrollPosAfterAcquiredTweet)
            newDataReflector.reflectMergedDataToList(mergedList, scrollInfo, statusList)
            logger.ddWithElapsedTime("reflected to the list [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]", startTime)

            // update unread badge
            f.mainActivityViewModel.unreadCountUpdated.call()

            logger.dd("UI Updated [${mPaneInfo.tabKey}] elapsed[{elapsed}ms]")

            // ホーム
            val activity = f.fennoRiaActivity ?: run {
                // FennoRiaActivityは殺されている状態の可能性
                return
            }
            if (activity.viewModel.isHome()) {
                f.startNewReplyTopDataLoadUseCaseIfTimeHasElapsed()
                f.startNewDMTopDataLoadUseCaseIfTimeHasElapsed()
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)

            // バックグラウンドなら終了
            if (f.fennoRiaActivity?.mIsForeground != true) {
                logger.ww("バックグラウンドなので終了する")
                return
            }

            OAuth2Presenter(f).showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(e)
        }
    }

    // ブックマークDB取得
    suspend fun loadDbAsync() {
        // Same pane-type precondition as fetchAsync.
        if (pagerFragmentViewModel.paneType != PaneType.BOOKMARK) {
            throw IllegalStateException("illegal pane type: " + pagerFragmentViewModel.paneType)
        }

        // DB からロード
        val dbLoadDelegate = DBLoadDelegate(f)
        dbLoadDelegate.loadDbAsync()
    }

}
