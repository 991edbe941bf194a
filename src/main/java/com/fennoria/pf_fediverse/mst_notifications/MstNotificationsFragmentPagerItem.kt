/*
 * Renders a pager row in a lazy column with a divider below it, forwarding clicks and long clicks
 * to the view model's listener.
 */
package com.fennoria.pf_fediverse.mst_notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalPager
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

@Composable
internal fun LazyItemScope.MstNotificationsFragmentPagerItem(
    index: Int,
    listData: ListData,
    theme: Theme,
    viewModel: MstNotificationsFragmentViewModel,
    items: List<ListData>,
    redrawCount: State<Int>,
) {
    // Reading redrawCount.value during composition ties this item's recomposition to that state.
    LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], redrawCount[${redrawCount.value}]")
    // The casts to MstPagerListData run only inside the click handlers, so a wrong item type fails
    // on tap rather than on render.
    UniversalPager(
        listData.pagerLoading,
        theme,
        onClick = { viewModel.listener.onClickPager(listData as MstPagerListData) },
        onLongClick = { viewModel.listener.onLongClickPager(listData as MstPagerListData) },
    )
    TPComposeUtil.DividerAndSpacer(
        isLast = index == items.lastIndex,
        theme,
        spacerHeightRate = viewModel.dummySpacerRatioForCompose,
    )
}
