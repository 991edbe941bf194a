/*
 * Handles each edited toot id. When any status in the view model's current list has that id, it
 * asks MstFragmentReloadTootPresenter to reload that status after a delay for the tab account;
 * otherwise nothing happens.
 */
package com.fennoria.pf_mst_timeline_fragment

import com.fennoria.pf_mst_timeline_fragment.presenter.MstFragmentReloadTootPresenter
import kotlinx.coroutines.flow.FlowCollector

internal class TootEditedCollector(private val fragment: MstTimelineFragment) :
    FlowCollector<String> {

    override suspend fun emit(value: String) {
        fragment.logger.dd("編集完了: $value")
        // 💡 表示中の投稿の中に編集対象の投稿がある場合だけリロード
        if (fragment.viewModel.mStatusList.any { it.id == value }) {
            fragment.logger.dd("同一IDの投稿があったので取得し直す[$value]")
            MstFragmentReloadTootPresenter(fragment).startReloadStatusAfterDelaying(value,
                fragment.tabAccountIdWIN
            )
        }
    }
}
