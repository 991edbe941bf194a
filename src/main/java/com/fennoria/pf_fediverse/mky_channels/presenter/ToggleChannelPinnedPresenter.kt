/*
 * Toggles whether a channel is pinned as a MKY_CHANNEL pane in the main account's deck. If such a
 * pane already exists for the current tab account, the user confirms, and the first matching pane
 * is removed from the stored deck. The deck is then saved and the activity restarted. Otherwise
 * the channel is added through the add-home-tab use case. In both paths the fragment's view model
 * then refreshes its pinned channels.
 */
package com.fennoria.pf_fediverse.mky_channels.presenter

import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_channels.MkyChannelsFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Channel

class ToggleChannelPinnedPresenter(private val f: MkyChannelsFragment) {

    private val log: MyLogger = f.logger

    /**
     * This reads the deck from storage through DeckFactory, not from the in-memory deck that
     * toggleChannelPinned checks.
     */
    private fun removeTab(channel: Channel) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val viewModel = fennoRiaActivity.viewModel
        val mainAccountIdWIN = viewModel.accountProvider.mainAccountIdWIN
        val mainAccountServiceType = viewModel.accountProvider.mainAccountServiceType
        val deck = DeckFactory(log).loadOrDefaultDeck(mainAccountIdWIN, mainAccountServiceType)

        // Only the first matching pane is removed, and when none matches nothing is saved and no
        // restart happens.
        val index = deck.value.indexOfFirst {
            ((it.type == PaneType.MKY_CHANNEL)
                    && (it.param.channelId == channel.id)
                    && (it.getActualAccountIdWIN(mainAccountIdWIN) == viewModel.currentTabAccountIdWIN))
        }
        if (index >= 0) {
            // 見つけたので削除する
            log.dd { "remove target[$index]" }
            deck.value.removeAt(index)
            // The deck is saved under the main account id before the restart.
            deck.save(mainAccountIdWIN)
            // チャンネルリストを開いた場所を選択状態とする
            val foundIndex = deck.value.indexOfFirst { it.type == PaneType.MKY_CHANNELS }
            // A missing MKY_CHANNELS pane is passed as null; for example, a deck of HOME,
            // MKY_CHANNELS, MKY_CHANNEL that loses its last pane gives index 1.
            SharedUtil.doRestartFennoRiaActivity(fennoRiaActivity, if (foundIndex == -1) null else foundIndex)
        }
    }

    fun toggleChannelPinned(channel: Channel) {
        val channelId = channel.id
        // This check reads the in-memory deck and matches on channel id and current tab account,
        // as removeTab does.
        val mainAccountIdWIN = f.mainActivityViewModel.accountProvider.mainAccountIdWIN
        val isPanePinned = f.mainActivityViewModel.deckValue
            .any {
                it.type == PaneType.MKY_CHANNEL && it.param.channelId == channelId &&
                        it.getActualAccountIdWIN(mainAccountIdWIN) == f.mainActivityViewModel.currentTabAccountIdWIN
            }

        if (isPanePinned) {
            val ctx = f.requireContext()
            val b = ctx.createIconAlertDialogBuilderFromIconProvider()
            b.setMessage(f.getString(R.string.remove_tab_confirm, channel.name))
            b.setPositiveButton(com.fennoria.common.R.string.common_ok) {
                removeTab(channel)
                // The refresh runs even when removeTab returned early because the activity was
                // gone.
                f.viewModel.updatePinnedChannels()
            }
            b.setNeutralButton(com.fennoria.common.R.string.common_cancel)
            b.show()
        } else {
            val fennoRiaActivity = f.fennoRiaActivity ?: return
            val useCase = fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
            // This path takes the tab account from the pager view model, while the pinned check
            // above uses the activity view model's current tab account.
            useCase.addMkyChannelToHome(
                channelId!!,
                channel.name,
                AccountIdWIN.DEFAULT,
                f.pagerFragmentViewModel.tabAccountIdWIN
            )
            f.viewModel.updatePinnedChannels()
        }
    }
}
