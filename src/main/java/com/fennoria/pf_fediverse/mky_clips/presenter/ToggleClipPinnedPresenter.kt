/*
 * Pins a clip as a deck tab or unpins it. A clip counts as pinned when the in-memory deck holds an
 * MKY_CLIP pane with its id; unpinning asks for confirmation, while pinning adds it through the
 * home tab use case. Both paths then call updatePinnedClips so the fragment's pinned state is
 * fetched again.
 */
package com.fennoria.pf_fediverse.mky_clips.presenter

import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_clips.MkyClipsFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedUtil
import misskey4j.entity.Clip

class ToggleClipPinnedPresenter(
    private val mkyClipsFragment: MkyClipsFragment
) {
    private val logger = mkyClipsFragment.logger

    /**
     * Loads the deck from storage for the main account, not the in-memory deck value. It removes
     * the first MKY_CLIP pane whose clip id matches and whose resolved account equals the current
     * tab account, saves, and restarts the activity. The restart opens the MKY_CLIPS tab index if
     * one exists, otherwise null is passed.
     */
    private fun removeTab(clip: Clip) {
        val activity = mkyClipsFragment.fennoRiaActivity ?: return
        val finder = activity.viewModel
        val mainAccountIdWIN = finder.accountProvider.mainAccountIdWIN
        val mainServiceType = finder.accountProvider.mainAccountServiceType
        val deck = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, mainServiceType)
        val position = deck.value.indexOfFirst {
            (it.type == PaneType.MKY_CLIP)
                    && (it.param.clipId == clip.id) && (it.getActualAccountIdWIN(mainAccountIdWIN) == finder.currentTabAccountIdWIN) }
        // If no pane matches, nothing is saved and no restart happens.
        if (position >= 0) {
            logger.dd { "remove target[$position]" }
            deck.value.removeAt(position)
            deck.save(mainAccountIdWIN)
            val clipsTabIndex = deck.value.indexOfFirst { (it.type == PaneType.MKY_CLIPS) }
            SharedUtil.doRestartFennoRiaActivity(activity, if (clipsTabIndex == -1) null else clipsTabIndex)
        }
    }

    fun toggleClipPinned(clip: Clip) {
        val tabType = PaneType.MKY_CLIP
        val clipId = clip.id

        // 既にタブとして追加済みか
        val deck = mkyClipsFragment.mainActivityViewModel.deckValue
        // This check matches on pane type and clip id only. The pane's account is not compared
        // here, unlike the lookup in removeTab.
        val alreadyAdded = deck.any { ((it.type == tabType) && (it.param.clipId == clipId)) }

        if (alreadyAdded) {
            // 削除に伴う固定解除操作
            val activity = mkyClipsFragment.requireContext()
            val builder = activity.createIconAlertDialogBuilderFromIconProvider()
            val message = mkyClipsFragment.getString(R.string.remove_tab_confirm, clip.name)
            builder.setMessage(message)
            builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
                removeTab(clip)

                // 再取得
                mkyClipsFragment.viewModel.updatePinnedClips()
            }
            builder.setNeutralButton(com.fennoria.common.R.string.common_cancel)
            builder.show()
            return
        }

        // ホームタブに追加
        val activity = mkyClipsFragment.fennoRiaActivity ?: return
        val addHomeTabUseCase = activity.mainUseCaseProvider.getAddHomeTabUseCase(activity)
        // The clip id, name, AccountIdWIN.DEFAULT and the pager's tab account id are passed to the
        // home tab use case.
        addHomeTabUseCase.addMkyClipToHome(clipId, clip.name, AccountIdWIN.DEFAULT, mkyClipsFragment.pagerFragmentViewModel.tabAccountIdWIN)

        // 再取得
        mkyClipsFragment.viewModel.updatePinnedClips()
    }
}
