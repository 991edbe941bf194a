/*
 * Pins or unpins a channel as a deck tab. A channel counts as pinned when the view model's deck
 * has an MKY_CHANNEL pane for it, resolved to the current tab account. For a pinned channel,
 * confirming the dialog runs removeTab, which edits the stored deck, saves it and restarts the
 * activity. Otherwise the add-home-tab use case appends a pane. Both paths then refresh the
 * fragment's pinned-channel list.
 */
package com.fennoria.pf_mky_channels_fragment.presenter

import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_channels_fragment.MkyChannelsFragment
import com.fennoria.pf_mky_channels_fragment.R
import com.fennoria.shared_core.util.SharedUtil
import misskey4j.entity.Channel

class ToggleChannelPinnedPresenter(
    private val f: MkyChannelsFragment
) {
    private val logger = f.logger

    /**
     * Loads the main account's deck from storage rather than the view model's copy. It removes
     * only the first matching pane, saves the deck and restarts the activity.
     */
    private fun removeTab(channel: Channel) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val viewModel = fennoRiaActivity.viewModel

        val accountIdWIN = viewModel.accountProvider.mainAccountIdWIN // ひとまず main を対象に
        val accountServiceType = viewModel.accountProvider.mainAccountServiceType
        val deckFactory = DeckFactory(logger)
        val deck = deckFactory.loadOrDefaultDeck(accountIdWIN, accountServiceType)
        val targetTabPos = deck.value.indexOfFirst {
            it.type == PaneType.MKY_CHANNEL &&
                    it.param.channelId == channel.id &&
                    it.getActualAccountIdWIN(accountIdWIN) == viewModel.currentTabAccountIdWIN
        }
        // If no pane matches, nothing is saved and no restart happens.
        if (targetTabPos < 0) return

        logger.dd("remove target[$targetTabPos]")
        deck.value.removeAt(targetTabPos)
        deck.save(accountIdWIN)

        // 再起動時に先頭のチャンネルタブを選択状態にする
        val mkyChannelsTabPos = deck.value.indexOfFirst { it.type == PaneType.MKY_CHANNELS }
        SharedUtil.doRestartFennoRiaActivity(
            context = fennoRiaActivity,
            deckPagePositionRequestedByCaller = if (mkyChannelsTabPos != -1) {
                mkyChannelsTabPos
            } else {
                null // 先頭ページを選択する
            }
        )
    }

    /**
     * A channel counts as pinned if an MKY_CHANNEL pane of the current tab account has its id. Pinned
     * channels ask for confirmation before removal; others are added straight away.
     */
    fun toggleChannelPinned(channel: Channel) {
        val id = channel.id
        val mainAccountIdWIN = f.mainActivityViewModel.accountProvider.mainAccountIdWIN
        // Reads the in-memory deck held by the main activity view model, not the stored one.
        val isAdded = f.mainActivityViewModel.deckValue.any {
            it.type == PaneType.MKY_CHANNEL && it.param.channelId == id &&
                    it.getActualAccountIdWIN(mainAccountIdWIN) == f.mainActivityViewModel.currentTabAccountIdWIN
        }
        if (isAdded) {
            // ホームタブから削除
            val context = f.requireContext()
            createIconAlertDialogBuilderFromIconProvider(context).apply {
                this.setMessage(
                    f.getString(R.string.remove_tab_confirm, channel.name)
                )
                // Removal and refresh run only on OK; cancel leaves the deck untouched.
                this.setPositiveButton(R.string.ok) {
                    removeTab(channel)
                    f.viewModel.updatePinnedChannels()
                }
                this.setNeutralButton(R.string.common_cancel)
            }.show()
        } else {
            // ホームタブに追加
            val fennoRiaActivity = f.fennoRiaActivity ?: return
            val addHomeTabUseCase =
                fennoRiaActivity.mainUseCaseProvider.getAddHomeTabUseCase(fennoRiaActivity)
            // The new tab's account comes from the pager fragment's view model, while the pinned
            // check above compares with the main activity view model's current tab account.
            addHomeTabUseCase.addMkyChannelToHome(
                id!!,
                channel.name,
                AccountIdWIN.DEFAULT,
                currentTabAccountIdWIN = f.pagerFragmentViewModel.tabAccountIdWIN
            )
            f.viewModel.updatePinnedChannels()
        }
    }
}
