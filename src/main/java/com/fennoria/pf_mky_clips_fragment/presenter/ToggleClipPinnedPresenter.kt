/*
 * Toggles whether a clip is pinned as a deck tab. If any clip pane in the in-memory deck already
 * has this clip id, it asks for confirmation, then removes one matching pane from the stored deck
 * and restarts the activity. Otherwise it adds the clip as a home tab through the activity's use
 * case. Either way the fragment's view model is then asked to refresh pinned clips, but on removal
 * only after OK is pressed.
 */
package com.fennoria.pf_mky_clips_fragment.presenter

import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_clips_fragment.MkyClipsFragment
import com.fennoria.pf_mky_clips_fragment.R
import com.fennoria.shared_core.util.SharedUtil
import misskey4j.entity.Clip

internal class ToggleClipPinnedPresenter(
    private val f: MkyClipsFragment
) {
    private val logger = f.logger

    fun toggleClipPinned(clip: Clip) {
        val clipId = clip.id
        // The pinned state comes from the main activity view model's deck value and ignores the
        // account, so a pane under any account counts as pinned.
        val hasClip = f.mainActivityViewModel.deckValue.any {
            it.type == PaneType.MKY_CLIP && it.param.clipId == clipId
        }
        if (hasClip) {
            // Already pinned: confirm, then remove the tab
            val builder = createIconAlertDialogBuilderFromIconProvider(f.requireContext())
            builder.setMessage(f.getString(R.string.remove_tab_confirm, clip.name))
            builder.setPositiveButton(R.string.ok) {
                // removeTab saves the deck and restarts the activity before updatePinnedClips
                // runs.
                removeTab(clip)
                f.viewModel.updatePinnedClips()
            }
            builder.setNeutralButton(R.string.common_cancel)
            builder.show()
        } else {
            // Not pinned yet: add the clip as a home tab
            val fennoRiaInterface = f.fennoRiaActivity ?: return

            val addHomeTabUseCase = fennoRiaInterface.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaInterface)
            addHomeTabUseCase.addMkyClipToHome(
                clipId,
                clip.name,
                AccountIdWIN.DEFAULT,
                f.pagerFragmentViewModel.tabAccountIdWIN,
            )
            f.viewModel.updatePinnedClips()
        }
    }

    private fun removeTab(clip: Clip) {
        val fennoRiaInterface = f.fennoRiaActivity ?: return

        val mainViewModel = fennoRiaInterface.viewModel
        val mainAccountIdWIN = mainViewModel.accountProvider.mainAccountIdWIN

        val serviceType = mainViewModel.accountProvider.mainAccountServiceType
        // The deck is reloaded from storage for the main account and its service type, and the
        // edited copy is saved under the same main account.
        val deck = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, serviceType)

        // Prefers the current tab account; a pane for this clip under another account is
        // removed only when none matches.
        var targetIndex = deck.value.indexOfFirst { deckItem ->
            deckItem.type == PaneType.MKY_CLIP &&
                    deckItem.param.clipId == clip.id &&
                    deckItem.accountIdWIN == mainViewModel.currentTabAccountIdWIN
        }
        // indexOfFirst returns -1 when nothing matches, so the second search runs only when no
        // pane exists for the current tab account.
        if (targetIndex < 0) {
            targetIndex = deck.value.indexOfFirst { deckItem ->
                deckItem.type == PaneType.MKY_CLIP && deckItem.param.clipId == clip.id
            }
        }

        if (targetIndex >= 0) {
            logger.dd("remove target[${targetIndex}]")
            // Only one pane is removed, even if several panes match the clip.
            deck.value.removeAt(targetIndex)
            deck.save(mainAccountIdWIN)

            // Restart on the clips tab if there is one
            targetIndex = deck.value.indexOfFirst { deckItem ->
                deckItem.type == PaneType.MKY_CLIPS
            }
            // Passes the index of the first clips-list pane, or null when indexOfFirst found none,
            // for example -1 becomes null.
            SharedUtil.doRestartFennoRiaActivity(fennoRiaInterface, if (targetIndex != -1) targetIndex else null)
        }
    }
}
