/*
 * Describes a profile pane that is not stored in the database, shows a user icon and has a
 * localized title.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class ProfilePaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey? {
        // Profile panes yield no tab key at all, unlike the pane kinds here with fixed or per-user
        // keys.
        return null
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_profile)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.USER
    }
}
