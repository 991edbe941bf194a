/*
 * Pins or unpins a Misskey antenna as a home tab. toggleAntennaPinned checks the current deck for
 * a matching antenna pane. If one exists, it asks for confirmation, and removeTab deletes the pane
 * from the saved deck and restarts the activity. If none exists, it passes the antenna to the
 * add-home-tab use case. Both paths then refresh the view model's pinned antennas.
 */
package com.fennoria.pf_mky_antennas_fragment.presenter

import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_antennas_fragment.MkyAntennasFragment
import com.fennoria.pf_mky_antennas_fragment.R
import com.fennoria.shared_core.util.SharedUtil
import misskey4j.entity.Antenna

class ToggleAntennaPinnedPresenter(
    private val f: MkyAntennasFragment,
) {
    private val logger = f.logger

    fun toggleAntennaPinned(antenna: Antenna) {
        val id: String = antenna.id
        // Pinned means an antenna pane in the current deck has this id and the current tab account.
        val mainAccountIdWIN = f.mainActivityViewModel.accountProvider.mainAccountIdWIN
        val currentPinned = f.mainActivityViewModel.deckValue.any {
            it.type == PaneType.MKY_ANTENNA && it.param.antennaId == id &&
                it.getActualAccountIdWIN(mainAccountIdWIN) == f.mainActivityViewModel.currentTabAccountIdWIN
        }
        if (currentPinned) {
            // すでにホームに登録済みなので確認ダイアログ→解除
            f.requireContext().createIconAlertDialogBuilderFromIconProvider().apply {
                setMessage(f.getString(R.string.remove_tab_confirm, antenna.name))
                // The refresh runs even when removeTab returns early because there is no activity
                // or no matching pane.
                setPositiveButton(R.string.ok) {
                    removeTab(antenna)
                    f.viewModel.updatePinnedAntennas()
                }
                setNeutralButton(R.string.common_cancel)
            }.show()
        } else {
            // ホーム未登録なので登録
            val activity = f.fennoRiaActivity ?: return
            activity.mainUseCaseProvider.getAddHomeTabUseCase(activity).addMkyAntennaToHome(
                id,
                antenna.name,
                AccountIdWIN.DEFAULT,
                f.pagerFragmentViewModel.getTabAccountIdWIN()
            )
            f.viewModel.updatePinnedAntennas()
        }
    }

    /**
     * Works on a deck loaded through DeckFactory for the main account, not on the view model's
     * deckValue, so the removal only takes effect through the save and the restart.
     */
    private fun removeTab(antenna: Antenna) {
        val activity = f.fennoRiaActivity ?: return
        val viewModel = activity.getViewModel()

        // deckから指定のアンテナを探して削除
        val mainAccountIdWIN = viewModel.getAccountProvider().getMainAccountIdWIN()
        val mainAccountServiceType = viewModel.getAccountProvider().getMainAccountServiceType()
        val deck = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, mainAccountServiceType)
        val index = deck.value.indexOfFirst {
            it.type == PaneType.MKY_ANTENNA && // mkyのアンテナ
                it.param.antennaId == antenna.id &&
                it.getActualAccountIdWIN(mainAccountIdWIN) == viewModel.getCurrentTabAccountIdWIN() // 指定のアカウントのタブ
        }
        // 対象のアンテナをタブから除去
        if (index >= 0) {
            logger.dd("remove target[$index]")
            deck.value.removeAt(index)
            // Saving comes before the restart so the stored deck no longer holds the removed pane.
            deck.save(mainAccountIdWIN)

            // Looks up the antennas list pane (MKY_ANTENNAS) after the removal, so the index
            // matches the shorter deck. For example, [HOME, MKY_ANTENNA, MKY_ANTENNAS] minus index
            // 1 gives 1. If there is no such pane, null is passed.
            val restartPageIndex = deck.value.indexOfFirst { it.type == PaneType.MKY_ANTENNAS }
            SharedUtil.doRestartFennoRiaActivity(
                activity,
                if (restartPageIndex == -1) null else restartPageIndex
            )
        }
    }
}
