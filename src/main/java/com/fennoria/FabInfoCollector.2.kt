/*
 * Collects viewModel.fabInfo for as long as the caller's coroutine runs, handing each value to a
 * FabInfoEmitter for this pane.
 */
package com.fennoria

internal suspend fun FennoRia.collectFabInfo() {
    viewModel.fabInfo.collect(FabInfoEmitter(this@collectFabInfo))
}
