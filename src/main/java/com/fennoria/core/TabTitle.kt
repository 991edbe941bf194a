package com.fennoria.core

/**
 * The title of a tab as the side menu lists it: the pane's title, the account it is bound to
 * (alias or screen name, null for the main account), whether it is a Mastodon tab of an instance
 * without an account, that instance's name, and the account's icon URL.
 */
data class TabTitle(
    val title: String,
    val accountName: String?,
    val isMastodonVirtualAccount: Boolean,
    val instanceName: String?,
    val accountIconUrl: String?,
)
