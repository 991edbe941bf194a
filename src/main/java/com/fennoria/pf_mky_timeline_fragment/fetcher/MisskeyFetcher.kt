/*
 * Loads one page of Misskey notes into a timeline fragment's list, choosing the repository by the
 * pane type. fetchAsync first lets user-note panes stop early through UserNotesUtil. It then hands
 * a repository call to SimpleFetcherDelegate, which supplies the list that the repository fills
 * and returns a result whose newTweets are counted. Each repository is built per call from the
 * pager view model's logger, lastMisskeyRequestDelegate and viewModelScope. After a successful
 * fetch the fragment's view model starts its deletable-tab-records checker; any throwable instead
 * ends in a logged error and a shared toast or dialog.
 */
package com.fennoria.pf_mky_timeline_fragment.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_mky_timeline_fragment.usecase.UserNotesUtil
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository.MisskeyFavoriteRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyTimelineRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyUserReactionsRepository
import org.koin.core.component.KoinComponent

class MisskeyFetcher(
    private val f: TimelineFragment
) : KoinComponent {
    /**
     * These are read once when the fetcher is built, so this instance does not see later changes
     * to the fragment's properties.
     */
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(
        pager: MkyPager,
        scrollAnchorCounter: ScrollPosAfterFetch,
    ) {
        try {
            // ミュートするユーザ指定でのフィルタ
            if (mPaneInfo.type == PaneType.MKY_USER_NOTES || mPaneInfo.type == PaneType.MKY_USER_PINNED_NOTES) {
                // A true result ends the fetch before any request, so no repository call, result
                // log or checker start happens.
                if (UserNotesUtil(f).treatMutedUser()) {
                    return
                }
            }
            // Every branch passes ListData.Type.MKY_PAGER and the same scroll anchor; only the
            // repository differs, e.g. MKY_FAVORITE goes to MisskeyFavoriteRepository and
            // MKY_EMOJI_REACTIONS to MisskeyUserReactionsRepository.
            val mergeResult = when (mPaneInfo.type) {
                // Eleven pane types share MisskeyTimelineRepository, the only repository here that
                // also receives the fragment context; requireContext throws when the fragment is
                // detached, and the catch below handles that.
                PaneType.MKY_USER_NOTES,
                PaneType.MKY_USER_PINNED_NOTES,
                PaneType.MKY_LIST,
                PaneType.MKY_CHANNEL,
                PaneType.MKY_ANTENNA,
                PaneType.MKY_CLIP,
                PaneType.MKY_REPLY,
                PaneType.MKY_LOCAL_TIMELINE,
                PaneType.MKY_GLOBAL_TIMELINE,
                PaneType.MKY_SOCIAL_TIMELINE,
                PaneType.MKY_HOME_TIMELINE,
                -> SimpleFetcherDelegate(f).fetchAsync(scrollAnchorCounter, ListData.Type.MKY_PAGER) { list ->
                    MisskeyTimelineRepository(
                        logger,
                        pagerFragmentViewModel.lastMisskeyRequestDelegate,
                        pagerFragmentViewModel.viewModelScope
                    )
                        .fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.getTabAccountIdWIN(), list, f.requireContext())
                }

                PaneType.MKY_FAVORITE -> SimpleFetcherDelegate(f).fetchAsync(scrollAnchorCounter, ListData.Type.MKY_PAGER) { list ->
                    MisskeyFavoriteRepository(
                        logger,
                        pagerFragmentViewModel.lastMisskeyRequestDelegate,
                        pagerFragmentViewModel.viewModelScope
                    )
                        .fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.getTabAccountIdWIN(), list)
                }
                PaneType.MKY_EMOJI_REACTIONS -> SimpleFetcherDelegate(f).fetchAsync(scrollAnchorCounter, ListData.Type.MKY_PAGER) { list ->
                    MisskeyUserReactionsRepository(
                        logger,
                        pagerFragmentViewModel.lastMisskeyRequestDelegate,
                        pagerFragmentViewModel.viewModelScope
                    )
                        .fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.getTabAccountIdWIN(), list)
                }
                else -> {
                    // This is thrown inside the try, so an unsupported pane type is reported
                    // through the same error-message path rather than escaping the coroutine.
                    throw IllegalStateException("MisskeyFetcher: fetchAsync: mPaneInfo.type is not supported: " + mPaneInfo.type)
                }
            }
            logger.dd("result[${mergeResult.newTweets.size}]")
            // This runs only when the branch above returned without throwing.
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            logger.ee("catch: " + e.message)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        }
    }
}
