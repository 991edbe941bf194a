package com.fennoria.pf_bsky.lists.presenter

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_bsky.lists.BsListsFragment
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * Pins a list from the lists tab: a list is pinned when the home deck holds a tab for it, so
 * pinning adds that tab (with the default account as its reference account, as the list tab's
 * "add to home" menu does). As for the feeds (ToggleFeedPinnedPresenter), the deck offers no
 * removal here, so an already pinned list stays.
 */
class ToggleListPinnedPresenter(private val f: BsListsFragment) {

    fun toggleListPinned(list: GraphDefsListView) {
        val listUri = list.uri ?: return
        if (f.viewModel.pinnedListUris.value.contains(listUri)) {
            f.logger.dd { "already pinned: $listUri" }
            return
        }
        f.mainUseCaseProvider.getAddHomeTabUseCase(f.requireActivity())
            .addBsListToHome(
                listUri,
                list.name ?: "",
                AccountIdWIN.DEFAULT,
                f.tabAccountIdWIN
            )
        f.viewModel.updatePinnedLists()
    }
}
