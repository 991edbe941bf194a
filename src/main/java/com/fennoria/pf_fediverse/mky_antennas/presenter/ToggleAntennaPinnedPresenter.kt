/*
 * Adds or removes a Misskey antenna as a deck tab. toggleAntennaPinned judges the pinned state
 * from the in-memory deck in the main activity view model. If the antenna is pinned, it asks for
 * confirmation and then removeTab edits the saved deck and restarts the activity. Otherwise it
 * passes the antenna to the add-home-tab use case. Both branches call updatePinnedAntennas
 * afterwards so the list's pinned state is refreshed.
 */
package com.fennoria.pf_fediverse.mky_antennas.presenter

import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_antennas.MkyAntennasFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Antenna

/**
 * アンテナのタブ保存オプションを反転する
 */
class ToggleAntennaPinnedPresenter(private val f: MkyAntennasFragment) {
    private val logger: MyLogger = f.logger

    fun toggleAntennaPinned(antenna: Antenna) {
        val antennaIdFromSearch = antenna.id
        // Counts as pinned when any deck pane is an MKY_ANTENNA pane with this antenna id,
        // owned by the current tab account.
        val mainAccountIdWIN = f.mainActivityViewModel.accountProvider.mainAccountIdWIN
        val isPinned = f.mainActivityViewModel.deckValue.any {
            it.type == PaneType.MKY_ANTENNA &&
                it.param.antennaId == antennaIdFromSearch &&
                it.getActualAccountIdWIN(mainAccountIdWIN) == f.mainActivityViewModel.currentTabAccountIdWIN
        }
        if (isPinned) { // アンテナのタブを削除する
            val requireContext = f.requireContext()
            val builder = requireContext.createIconAlertDialogBuilderFromIconProvider()
            val message = f.getString(R.string.remove_tab_confirm, antenna.name)
            builder.setMessage(message)
            // The tab is removed only on OK; cancel leaves the deck untouched.
            builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
                removeTab(antenna)
                f.viewModel.updatePinnedAntennas()
            }
            builder.setNeutralButton(com.fennoria.common.R.string.common_cancel)
            builder.show()
        } else { // アンテナをタブに追加する
            // With no activity attached, nothing is added and updatePinnedAntennas is not called.
            val fennoRiaActivity = f.fennoRiaActivity ?: return
            // The tab account comes from the pager fragment view model, while the pinned check
            // above uses currentTabAccountIdWIN.
            fennoRiaActivity.mainUseCaseProvider
                .getAddHomeTabUseCase(fennoRiaActivity)
                .addMkyAntennaToHome(
                    antennaIdFromSearch,
                    antenna.name,
                    AccountIdWIN.DEFAULT,
                    f.pagerFragmentViewModel.tabAccountIdWIN,
                )
            f.viewModel.updatePinnedAntennas()
        }
    }

    private fun removeTab(antenna: Antenna) {
        val activity = f.fennoRiaActivity ?: return
        val mainActivityViewModel = activity.viewModel
        val mainAccountIdWIN = mainActivityViewModel.accountProvider.mainAccountIdWIN
        val mainAccountServiceType = mainActivityViewModel.accountProvider.mainAccountServiceType
        // The deck is loaded again from storage rather than taken from deckValue, so the index
        // found below refers to this loaded copy, which is the one saved.
        val deck = DeckFactory(logger).loadOrDefaultDeck(
            mainAccountIdWIN,
            mainAccountServiceType
        )
        // -1 means no matching pane; in that case nothing is saved and there is no restart.
        var targetIndex = -1
        // index → 削除する要素　を見つける
        for (index in deck.value.indices) {
            val paneInfo = deck.value[index]
            if (paneInfo.type != PaneType.MKY_ANTENNA) {
                continue
            }
            if (paneInfo.param.antennaId != antenna.id) {
                continue
            }
            if (paneInfo.getActualAccountIdWIN(mainAccountIdWIN) != mainActivityViewModel.currentTabAccountIdWIN) {
                continue
            }
            targetIndex = index
            // Only the first match is removed; a second pane with the same antenna and account
            // would stay.
            break
        }
        if (targetIndex >= 0) {
            logger.dd { "remove target[$targetIndex]" }
            deck.value.removeAt(targetIndex)
            // The deck is saved before the restart so the restarted activity reads it without the
            // removed pane.
            deck.save(mainAccountIdWIN)
            // アプリを再起動し、アンテナ一覧を選択するようにする
            var newIndex = -1
            // The search runs on the deck after removal, so the indices have already shifted, e.g.
            // [HOME, MKY_ANTENNAS, MKY_ANTENNA] with index 2 removed gives newIndex 1.
            for (index in deck.value.indices) {
                val paneInfo = deck.value[index]
                if (paneInfo.type != PaneType.MKY_ANTENNAS) {
                    continue
                }
                newIndex = index
                break
            }
            // Passes null when the deck has no MKY_ANTENNAS pane, so the restart selects no
            // particular index.
            SharedUtil.doRestartFennoRiaActivity(activity, if (newIndex == -1) null else newIndex)
        }
    }

}
