/*
 * Describes the pane that lists feeds: a fixed tab key, a localized title and a list icon, and it
 * is not stored in the database.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class FeedsPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // The key ignores pi, so every feeds pane maps to the same single tab key.
        return TabKey("bs_feeds")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_feeds)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.LIST
    }
}
