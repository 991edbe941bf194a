/*
 * Loads one page of the pane's classic Twitter timeline by handing SimpleFetcherDelegate a lambda
 * that builds a ClassicTwitterRepository and fetches with the given Paging into the database
 * handle the delegate supplies. Once the fetch returns, reply panes log the result and may set
 * reply top data, while other panes may start the reply top-data loader on the home screen. Both
 * paths then start the deletable-tab check. Any Throwable from these steps is shown as an error
 * toast or dialog and is not rethrown.
 */
package com.fennoria.pf_tw.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_repository.repository_tw.ClassicTwitterRepository
import org.koin.core.component.KoinComponent
import twitter4j.Paging
import twitter4j.Status

/**
 * ツイートデータローダー (classic)
 */
class ClassicTwitterFetcher(private val f: TwTimelineFragment) : KoinComponent {
    /**
     * These three values are read from the fragment once, when the fetcher is constructed, so each
     * fetch uses the same references.
     */
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo
    suspend fun fetchAsync(
        paging: Paging,
        fetch: ScrollPosType,
    ) {
        try {
            val fetcherDelegate = SimpleFetcherDelegate<Status>(f)
            // A new repository is built on every call, inside the lambda that receives the
            // delegate's database handle.
            val result = fetcherDelegate.fetchAsync(fetch, ListData.Type.TW_PAGER) { db ->
                val repository = ClassicTwitterRepository(
                    logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                )
                repository.fetchAsync(
                    mPaneInfo,
                    paging,
                    pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    db,
                )
            }
            // If the fragment has no activity, everything after this is skipped, including the
            // deletable-tab checker.
            //region 新着取得 (「ホーム」タブのみ)
            val activity = f.fennoRiaActivity ?: return
            // Non-reply panes never use the returned counts; they only start the reply loader when
            // the activity's view model reports the home screen.
            if (mPaneInfo.type != PaneType.TW_REPLY) {
                if (activity.viewModel.isHome()) {
                    f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(activity.viewModel, activity)
                }
            } else {
                logger.dd("pager[${result.usedPagerType}], count[${result.newTweetCount}]")

                // 新着があるならリプライのトップデータを設定
                if (result.usedPagerType == UsedPagerType.InitialOrFollowing) {
                    // For example, an InitialOrFollowing fetch with a count of 0 leaves the reply
                    // top data alone, while a count of 3 sets it.
                    if (result.newTweetCount >= 1) {
                        activity.viewModel.setReplyTopData(activity)
                    }
                }
            }
            // 有効期限切れタブの定期チェック開始
            f.viewModel.startDeletableTabRecordsChecker()
            //endregion
        } catch (e: Throwable) {
            // Every failure lands here, including those from the follow-up steps after the fetch.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        }
    }
}
