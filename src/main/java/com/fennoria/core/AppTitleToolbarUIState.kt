package com.fennoria.core

import com.fennoria.domain.Theme

/**
 * What the main screen's title toolbar shows: the tab and its title, the account (name, screen
 * name, instance, how many accounts there are), the unread count and rate limit, the selection
 * state of the post picked in the timeline, and the display options that decide which of these
 * appear. The previews fill only the fields they show; the rest keep their defaults.
 */
data class AppTitleToolbarUIState(
    val visible: Boolean = true,
    val currentTabPosition: Int = 0,
    val title: String = "",
    val userSecondaryName: String = "",
    val instanceName: String = "",
    val theme: Theme = Theme.currentTheme,
    val selectedPostIdCount: Int = 0,
    val isSelectedPostFavorited: Boolean = false,
    val isSelectedPostReposted: Boolean = false,
    val isSelectedContentFromConfiguredAccount: Boolean = false,
    val selectedPostMediaUrls: String = "",
    val isMainAccount: Boolean = true,
    val numberOfAccounts: Int = 1,
    val screenName: String = "",
    val accountName: String = "",
    val unreadCount: Int = 0,
    val showAccountInTitle: Boolean = false,
    val showAccountName: Boolean = false,
    val showUnreadCountOnRightOfTitle: Boolean = false,
    val rateLimitLimit: String? = null,
    val useExternalBrowser: Boolean = false,
    val previewAccountOption: Int = 0,
    val progressBarLoading: Boolean = false,
)
