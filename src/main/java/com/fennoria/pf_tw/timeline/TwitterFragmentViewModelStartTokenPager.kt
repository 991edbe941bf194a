/*
 * Runs a token-based step for one pager row. It chooses a PreviousOrGap position without forcing
 * the dialog, marks the row loading and redraws it, then acts by paneType. Quoted-tweet panes
 * fetch from data.nextToken, and the home timeline removes the row.
 */
package com.fennoria.pf_tw.timeline

import android.content.Context

import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_tw.listdata.TokenPagingListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_tw.timeline.fetcher.QuotedTweetsOfTweetFetcher
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType

suspend fun TwitterFragmentViewModel.startTokenPager(
    context: Context,
    gapRequest: Boolean,
    data: TokenPagingListData,
    f: TwTimelineFragment,
    position: Int
) {
    val selectedScrollPos = ScrollPosChooser(context).getOrSelectByDialog(
        gapRequest,
        PagerType.PreviousOrGap,
        false
    )
    if (selectedScrollPos == null) {
        logger.dd { "cancel" }
        return
    }

    // now loading...
    data.pagerLoading = true

    // update icon
    f.notifyPagerItemChanged(position)

    // tweetGetCount from this config sets how many tweets the quoted-tweet fetch asks for.
    val config = TPConfig(logger)

    val target = this
    when (target.paneType) {
        PaneType.TW_LIKE -> {
            throw NotImplementedError("いいねの取得(v2版)は未実装")
        }
        PaneType.TW_QUOTED_TWEETS_OF_TWEET -> {
            val fetcher = QuotedTweetsOfTweetFetcher(f)
            fetcher.fetchAsync(data.nextToken, config.tweetGetCount, selectedScrollPos)
        }
        // position must still index this row in mStatusList. Loading is cleared before removal,
        // and notifyListDataChanged redraws the list.
        PaneType.TW_HOME_TIMELINE -> {
            // no fetch here: stop loading and drop the pager item
            data.pagerLoading = false
            f.viewModel.mStatusList.removeAt(position)
            f.viewModel.notifyListDataChanged()
        }
        else -> {}
    }
}
