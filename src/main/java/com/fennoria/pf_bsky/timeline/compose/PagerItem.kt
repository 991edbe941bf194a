/*
 * Draws the pager row of the Bluesky timeline list (BsTimelineFragmentScreen's BsPagerListData
 * rows): the shared pager row shows the loading state from pagerLoading, and a tap or a long tap
 * goes to the screen listener with the pager's list data.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.runtime.Composable
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_compose.UniversalPager
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel

@Composable
fun PagerItem(
    data: BsPagerListData,
    theme: Theme,
    listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener,
) {
    UniversalPager(
        data.pagerLoading,
        theme,
        onClick = { listener.onClickPager(data) },
        onLongClick = { listener.onLongClickPager(data) },
    )
}
