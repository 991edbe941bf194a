/*
 * Sets up the drawer layout's FAB for each emitted FabInfo, using a new presenter for every value.
 * collectFabInfo collects viewModel.fabInfo for as long as the caller's coroutine runs, handing
 * each value to a FabInfoCollector for this pane.
 */
package com.fennoria

import com.fennoria.core.FabInfo
import com.fennoria.main.presenter.MainActivityFABPresenter
import kotlinx.coroutines.flow.FlowCollector

class FabInfoCollector(private val pane: FennoRia) : FlowCollector<FabInfo> {
    override suspend fun emit(value: FabInfo) {
        MainActivityFABPresenter(pane).setupFAB( pane.binding.drawerLayoutArea.fab, value)
    }
}

internal suspend fun FennoRia.collectFabInfo() {
    viewModel.fabInfo.collect(FabInfoCollector(this@collectFabInfo))
}
