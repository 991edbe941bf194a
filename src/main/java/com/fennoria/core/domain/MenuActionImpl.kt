/*
 * Plain holder that gives the MenuAction interface its type, icon and title from constructor
 * values.
 */
package com.fennoria.core.domain

import com.fennoria.icon_api.MenuIcon

class MenuActionImpl(
    override val type: MenuActionType,
    override val icon: MenuIcon,
    override val title: String,
) : MenuAction
