/*
 * Describes a lists pane, not stored in the database, keyed per user when the pane parameters
 * carry a screen name.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class ListsPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // A null screen name gives bs_lists; alice gives bs_lists_alice.
        val screenName = pi.param.screenName ?: return TabKey("bs_lists")
        return TabKey("bs_lists_$screenName")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // Unlike the key, the title ignores the screen name, so lists panes for different users
        // show the same title.
        return context.getString(R.string.pane_name_lists)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.LIST
    }
}
