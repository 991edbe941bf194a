package com.fennoria.core.domain

import com.fennoria.icon_api.MenuIcon

/**
 * A menu item of one action: its type and the icon and title it is shown with.
 */
interface MenuAction {
    val type: MenuActionType
    val icon: MenuIcon
    val title: String
}
