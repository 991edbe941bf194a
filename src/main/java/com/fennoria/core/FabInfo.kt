package com.fennoria.core

/**
 * What the main screen's floating button shows (set by the tab in front).
 */
data class FabInfo(
    val fabType: MainActivityViewModelImpl.FabType,
)
