/*
 * Describes the notifications pane, which is database-storable, with a fixed tab key, a localized
 * title and a bell icon.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class NotificationsPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = true

    override fun tabKey(pi: PaneInfo): TabKey {
        // The key ignores pi, so every notifications pane maps to one shared tab key.
        return TabKey("bs_notifications")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_notifications)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.BELL
    }
}
