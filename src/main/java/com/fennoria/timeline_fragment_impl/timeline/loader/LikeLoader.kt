/*
 * Loads liked tweets for a timeline pane whose type must be FAVORITE, working through the owning
 * TimelineFragment's coroutine scope, view models and logger. fetchAsync fetches one page through
 * LikeTwitterDataRepository inside FragmentCoroutineUtil.networkLoading, merges it into the list
 * with NewDataReflector, signals an unread-count update, may start reply and DM loads, and then
 * runs old-record cleanup for the tab. fetchAsyncWithLikedOrder hands token-based paging to
 * OrderedLoaderDelegate, and loadDbAsync reads from the database only.
 */
package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterAcquiredTweet
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.AutoCheckToDeleteOldTabRecordsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.NewDataReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.repository.LikeTwitterDataRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import twitter4j.Paging

class LikeLoader(private val f: TimelineFragment) {
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    /**
     * Returns at once and does the work in a coroutine launched on the fragment. With no context
     * it does nothing, and a wrong pane type throws before anything is launched.
     */
    fun fetchAsync(paging: Paging, scrollPosAfterAcquiredTweet: ScrollPosAfterAcquiredTweet) {
        val context = f.safeGetContext() ?: return
        if (f.paneType != PaneType.FAVORITE) {
            throw IllegalStateException("illegal pane type: " + f.paneType)
        }

        f.launch(f.coroutineContext) {
            try {
                val statuses = FragmentCoroutineUtil.networkLoading(f) {
                    val repository = LikeTwitterDataRepository(
                        context,
                        logger,
                        f.pagerFragmentViewModel
                    )
                    repository.fetchAsync(mPaneInfo, paging, f.tabAccountId)
                }
                logger.dd("fetch and save done")
                f.pagerFragmentViewModel.setLastLoadedTime()

                // Gives other coroutines a chance to run between the network step and the list
                // update.
                yield()
                val start = System.currentTimeMillis()
                val newDataReflector = NewDataReflector(f, scrollPosAfterAcquiredTweet)
                newDataReflector.reflectNewDataToListWithMerge(statuses, null, paging)
                logger.ddWithElapsedTime(
                    "reflected to the list [" + mPaneInfo.tabKey + "] elapsed[{elapsed}ms]",
                    start
                )

                // 未読件数の更新を通知する
                f.mainActivityViewModel.unreadCountUpdated.call()

                logger.dd("UI Updated [" + mPaneInfo.tabKey + "] elapsed[{elapsed}ms]")

                // If the activity is gone, the rest is skipped: follow-up reply and DM loads and
                // record cleanup, though the list is already updated.
                val fennoRiaActivity = f.fennoRiaActivity
                    ?: return@launch

                // Reply and DM loads are started only while the activity's view model reports
                // home.
                if (fennoRiaActivity.viewModel.isHome()) {
                    f.startNewReplyTopDataLoadUseCaseIfTimeHasElapsed()
                    f.startNewDMTopDataLoadUseCaseIfTimeHasElapsed()
                }

                val tabKey = mPaneInfo.tabKey
                AutoCheckToDeleteOldTabRecordsUseCase(f, tabKey).execute()
                logger.ddWithElapsedTime("done [$tabKey] elapsed[{elapsed}ms]", start)
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                val currentActivity = f.fennoRiaActivity
                // Failures while the activity is missing or in the background are logged only,
                // with no toast.
                if (currentActivity == null || !currentActivity.mIsForeground) {
                    logger.ww("バックグラウンドなので終了する")
                    return@launch
                }
                CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
            }
        }
    }


    /**
     * Runs in the caller's coroutine. The delegate supplies the lambda's argument, which is passed
     * through as the repository's last parameter. Errors become a toast without the foreground
     * check fetchAsync makes.
     */
    suspend fun fetchAsyncWithLikedOrder(
        nextToken: String?,
        maxResults: Int,
        tweet: ScrollPosAfterAcquiredTweet?
    ) {
        val context = f.safeGetContext() ?: return
        if (f.paneType != PaneType.FAVORITE) {
            throw IllegalStateException("illegal pane type: " + f.paneType)
        }
        try {
            val delegate = OrderedLoaderDelegate(f)
            delegate.fetchAsync(tweet) {
                val repository = LikeTwitterDataRepository(
                    context,
                    logger,
                    f.pagerFragmentViewModel
                )
                repository.fetchAsyncWithLikedOrder(mPaneInfo, maxResults, nextToken, f.tabAccountId, it)
            }
        } catch (e: Throwable) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(f.activity, e)
        }
    }

    /**
     * Fills the pane from the database only through SimpleDBLoader, after the same pane-type
     * check.
     */
    suspend fun loadDbAsync() {
        if (f.paneType != PaneType.FAVORITE) {
            throw IllegalStateException("illegal pane type: " + f.paneType)
        }
        SimpleDBLoader(f).loadDbAsync()
    }
}
