package com.fennoria.pf_fediverse.mky_timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_fediverse.mky_timeline.usecase.UserNotesUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.timeline_repository.repository_fediverse.MisskeyFavoriteRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyTimelineRepository
import com.fennoria.timeline_repository.repository_fediverse.MisskeyUserReactionsRepository
import org.koin.core.component.KoinComponent

class MisskeyFetcher(private val f: LegacyTimelineFragment) : KoinComponent {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(pager: MkyPager, type: ScrollPosType) {
        try {
            // Only the two user-note panes check for a muted target user, and a muted user returns
            // before any request is made.
            if (mPaneInfo.type == PaneType.MKY_USER_NOTES || mPaneInfo.type == PaneType.MKY_USER_PINNED_NOTES
            ) {
                // 対象ユーザーミュート状態の場合は取得しない
                if (UserNotesUtil(f).treatMutedUser()) return
            }

            // Every branch stores results as MKY_PAGER list data; the branches differ only in
            // which repository supplies the notes.
            val mergeResult = when (mPaneInfo.type) {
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
                PaneType.MKY_HOME_TIMELINE -> {
                    // This is the only repository given a context; requireContext throws if the
                    // fragment is detached, and that error reaches handleException.
                    SimpleFetcherDelegate<misskey4j.entity.Note>(f).fetchAsync(type, ListData.Type.MKY_PAGER) { list ->
                        MisskeyTimelineRepository(
                            logger,
                            pagerFragmentViewModel.lastMisskeyRequestDelegate,
                            pagerFragmentViewModel.viewModelScope
                        ).fetchAsync(
                            mPaneInfo,
                            pager,
                            pagerFragmentViewModel.tabAccountIdWIN,
                            list,
                            f.requireContext(),
                        )
                    }
                }

                PaneType.MKY_FAVORITE -> {
                    SimpleFetcherDelegate<misskey4j.api.response.i.IFavoritesResponse>(f).fetchAsync(type, ListData.Type.MKY_PAGER) { list ->
                        MisskeyFavoriteRepository(
                            logger,
                            pagerFragmentViewModel.lastMisskeyRequestDelegate,
                            pagerFragmentViewModel.viewModelScope
                        ).fetchAsync(
                            mPaneInfo,
                            pager,
                            pagerFragmentViewModel.tabAccountIdWIN,
                            list,
                        )
                    }
                }

                PaneType.MKY_EMOJI_REACTIONS -> {
                    SimpleFetcherDelegate<misskey4j.api.response.notes.UsersReactionsResponse>(f).fetchAsync(type, ListData.Type.MKY_PAGER) { list ->
                        MisskeyUserReactionsRepository(
                            logger,
                            pagerFragmentViewModel.lastMisskeyRequestDelegate,
                            pagerFragmentViewModel.viewModelScope
                        ).fetchAsync(
                            mPaneInfo,
                            pager,
                            pagerFragmentViewModel.tabAccountIdWIN,
                            list,
                        )
                    }
                }

                else -> {
                    // Thrown inside the try, so an unsupported pane type goes to handleException
                    // below rather than escaping to the caller.
                    throw IllegalStateException("MisskeyFetcher: fetchAsync: mPaneInfo.type is not supported: ${mPaneInfo.type}")
                }
            }
            logger.dd { "result[${mergeResult.newTweets.size}]" }

            // Runs only after a fetch completes, so it is skipped when the muted-user check
            // returns early or when any step throws.
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            // Every Throwable from the mute check, the fetch or the checker start is passed to the
            // view model's handler.
            pagerFragmentViewModel.handleException(e)
        }
    }
}
