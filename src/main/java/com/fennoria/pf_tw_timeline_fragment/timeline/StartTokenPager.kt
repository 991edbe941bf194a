/*
 * Extension on TwitterFragmentViewModel that runs one paging step for a token-paged row. After an
 * after-position is chosen, the row is flagged as loading and redrawn. The paneType then picks a
 * fetcher, which receives the row's nextToken, an item count and the position. For the home
 * timeline the row is removed instead of fetched.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import android.content.Context
import com.fennoria.core_tw.listdata.TokenPagingListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.BookmarkFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.LikedOrderLikeFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.QuotedTweetsOfTweetFetcher
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType

internal suspend fun TwitterFragmentViewModel.startTokenPager(
    context: Context,
    gapRequest: Boolean,
    data: TokenPagingListData,
    fragment: TwTimelineFragment,
    position: Int
) {
    val chooser = ScrollPosChooser(context)
    // No dialog is forced here, because the third argument is always false.
    val afterPos = chooser.getOrSelectByDialog(gapRequest, PagerType.PreviousOrGap, false)
    if (afterPos == null) {
        logger.dd("cancel")
        return
    }

    data.pagerLoading = true
    fragment.notifyPagerItemChanged(position)

    // The tweetGetCount from this config is the count used for the bookmark and quoted-tweet
    // fetches.
    val fennoriaConfig = TPConfig(logger)

    when (paneType) {
        PaneType.TW_LIKE -> {
            // Gap fills ask for 10 items and normal paging asks for 30.
            val defaultGetCount = if (gapRequest) 10 else 30
            LikedOrderLikeFetcher(fragment).fetchAsync(data.nextToken, defaultGetCount, afterPos)
        }

        PaneType.TW_BOOKMARK -> {
            BookmarkFetcher(fragment).fetchAsync(
                data.nextToken,
                fennoriaConfig.tweetGetCount,
                afterPos
            )
        }

        PaneType.TW_QUOTED_TWEETS_OF_TWEET -> {
            QuotedTweetsOfTweetFetcher(fragment).fetchAsync(
                data.nextToken,
                fennoriaConfig.tweetGetCount,
                afterPos
            )
        }

        PaneType.TW_HOME_TIMELINE -> {
            // ボタンをけす
            data.pagerLoading = false
            // Clearing the flag and then removing the entry at position drops the row itself, so
            // position must be a valid index into mStatusList.
            fragment.viewModel.mStatusList.remove(position)
            fragment.viewModel.notifyListDataChanged()
        }

        else -> {}
    }
}
