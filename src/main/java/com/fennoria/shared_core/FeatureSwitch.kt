package com.fennoria.shared_core

/**
 * Process-wide switches set at startup (MainUseCaseProvider.updateFennoRia2Flag): whether the
 * "FennoRia 2" mode runs, and whether its tier (with HTTP/2 by default) applies.
 */
object FeatureSwitch {
    @JvmStatic
    var fennoRia2 = false

    @JvmStatic
    var fennoRia2Tier = false

    fun isFennoRia2Tier(): Boolean = fennoRia2Tier
}
