package com.fennoria.core

import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor

/**
 * App-wide constants, and the time the app process started, which the startup log lines measure
 * their elapsed time from (the main activity sets it again when it starts).
 */
object C {
    @JvmField
    var sStartedAt: Long = System.currentTimeMillis()

    @JvmField
    val COLOR_TWITTER: TPColor = TPColor.COLOR_TWITTER

    /**
     * The account icons in the account list menu.
     */
    @JvmField
    val ACCOUNT_LIST_ICON_SIZE_DIP = IconSize(40)

    /**
     * The switch icon on the profile's header.
     */
    @JvmField
    val PROFILE_SWITCH_ICON_SIZE_DIP = IconSize(24)
}
