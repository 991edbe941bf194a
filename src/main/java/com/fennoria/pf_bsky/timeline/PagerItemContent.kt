/*
 * Builds the LazyColumn item body for a pager row, logging each composition and returning a lambda
 * that draws the pager followed by a divider and spacer. Unlike the other row kinds, nothing is
 * resolved from the row, so a pager item is never empty.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.composable.Pager

@Composable
internal fun PagerItemContent(
    listData: ListData,
    index: Int,
    viewModel: BsTimelineFragmentViewModel,
    theme: Theme,
    redrawCount: State<Int>,
    items: State<List<ListData>>,
): (@Composable LazyItemScope.() -> Unit) {
    // Throws ClassCastException if the row is not BsPagerListData.
    listData as BsPagerListData

    // コンポジション確認用のログ出力
    LogCompositions(
        msg = "LazyColumn(${listData::class.simpleName}) index[${index}]" +
                ", redrawCount[${redrawCount.value}]"
    )

    return {
        // ページャを1件描画
        Pager(listData, viewModel, index, theme)
        // 最終項目以外はDivider(区切り線)を描画
        TPComposeUtil.DividerAndSpacer(
            index == items.value.lastIndex,
            theme,
            dummySpacerRatio = viewModel.dummySpacerRatioForCompose,
        )
    }
}
