/*
 * Collects taiHomeCampaignEnabledStateFlow into a TaiCampaignEmitter so the pane title can follow
 * the flag.
 */
package com.fennoria

internal suspend fun FennoRia.collectTaiHomeCampaignEnabledStateFlow() {
    viewModel.taiHomeCampaignEnabledStateFlow.collect(TaiCampaignEmitter(this@collectTaiHomeCampaignEnabledStateFlow))
}
