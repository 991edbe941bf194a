package com.fennoria.config_impl.ui.tl_tap_ex

/**
 * The labels TLTapExScreen shows under the preview post, one for each tap slot: the slot's title
 * and the chosen function, as TimelineActionSettingsFragment builds them.
 */
data class TLTapExScreenUIState(
    val actionLeft: String = "",
    val actionLeftLong: String = "",
    val actionRight: String = "",
    val actionRightLong: String = "",
)
