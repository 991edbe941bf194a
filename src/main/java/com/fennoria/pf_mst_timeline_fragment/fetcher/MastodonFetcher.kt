/*
 * Loads a general Mastodon timeline into a pane through SimpleFetcherDelegate, using a
 * MastodonTimelineRepository built per fetch. User-posts panes are checked for mute handling
 * before any request is made. The flow is: mute check, then the delegated fetch, then a log of the
 * new-item count, then the start of the deletable-tab check. A failure at any step stops the rest.
 */
package com.fennoria.pf_mst_timeline_fragment.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_mst_timeline_fragment.usecase.UserTootsUtil
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository_fediverse.MastodonTimelineRepository

import org.koin.core.component.KoinComponent

class MastodonFetcher(private val f: TimelineFragment) : KoinComponent {

    /**
     * Captured once from the fragment at construction, so later fetches reuse these same
     * references.
     */
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(
        pager: MstPager,
        fetch: ScrollPosAfterFetch
    ) {
        try {
            // ユーザーの投稿タブでミュート処理済みなら取得しない
            if ((mPaneInfo.type == PaneType.MST_USER_TOOTS ||
                mPaneInfo.type == PaneType.MST_USER_PINNED_TOOTS) &&
                UserTootsUtil(f).treatMutedUser()
            ) {
                // For the user-posts and pinned-posts panes, a true result from treatMutedUser
                // ends the call here, so no fetch, log or deletable-tab check happens.
                return
            }

            // 共通処理の呼び出し
            val result = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.MST_PAGER) { listData ->
                // 特定タイムラインの取得
                MastodonTimelineRepository(
                    logger,
                    pagerFragmentViewModel.lastMastodonRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                    f.requireContext()
                ).fetchAsync(
                    mPaneInfo,
                    pager,
                    pagerFragmentViewModel.tabAccountIdWIN,
                    listData
                )
            }

            // Reached only after the delegate returns a result, so the checker below starts only
            // after a completed fetch.
            logger.dd("result[${result.newTweets.size}]")

            // 消せるタブ対象の点検開始
            f.viewModel.startDeletableTabRecordsChecker()

        } catch (t: Throwable) {
            // requireContext in the block throws if the fragment is no longer attached, and that
            // exception lands here too, with every other failure, as a user-facing message.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, t)
        }
    }
}
