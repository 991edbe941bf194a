package com.fennoria.pf_core.lazy_column

import com.fennoria.core.repository.MergeResult
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.shared_core.util.UsedPagerType

/**
 * One fetch of a LazyColumn list: the fetcher merges the fetched items into a copy of the list
 * (its repository also stores them), the list is replaced by it, and the scroll position and the
 * unread position follow the rows they were on.
 */
class LazyColumnFetcherDelegate(
    private val viewModel: LazyColumnViewModel,
    private val listData: List<ListData>,
) {
    private val logger = viewModel.logger
    private val pagerFragmentViewModel = viewModel.pagerFragmentViewModel

    /**
     * Errors propagate to the caller (the pagers' loading marks are cleared in any case).
     *
     * @param scrollPosType where the list goes when newer items came in on top: to the top, to the
     * last new item (Bottom, the oldest of them) or kept on the row shown
     */
    suspend fun <T> fetchAsync(
        scrollPosType: ScrollPosType,
        fetcher: suspend (MutableList<ListData>) -> MergeResult<T>,
    ): MergeResult<T> {
        val items = listData.toMutableList()
        val result = viewModel.networkLoadingWithPagerClearOrThrow {
            fetcher(items)
        }
        logger.dd { "fetched[${result.newTweetCount}] inserted[${result.insertedCount}] at[${result.insertStartIndex}] ${result.usedPagerType}" }

        val currentPosition = viewModel.scrollPositionFromScreen.value
        viewModel.replaceItems(items)
        pagerFragmentViewModel.setLastLoadedTime()

        if (result.insertedCount <= 0) {
            return result
        }

        // Rows inserted above the one shown push it down by their count.
        val insertedAbove = result.insertStartIndex <= currentPosition
        if (insertedAbove) {
            viewModel.mLastUnreadItemIndex += result.insertedCount
            viewModel.mainActivityViewModel.setUnreadCount(pagerFragmentViewModel.paneInfo, viewModel.mLastUnreadItemIndex)
        }

        val newPosition = when {
            result.usedPagerType == UsedPagerType.InitialOrFollowing && scrollPosType == ScrollPosType.Top -> 0
            result.usedPagerType == UsedPagerType.InitialOrFollowing && scrollPosType == ScrollPosType.Bottom -> result.lastInsertedItemIndex
            insertedAbove -> currentPosition + result.insertedCount
            else -> currentPosition
        }
        if (newPosition != currentPosition) {
            logger.dd { "scroll position[$currentPosition] -> [$newPosition]" }
            viewModel.updateScrollPositionToScreen(newPosition)
        }
        return result
    }
}
