/*
 * Describes the trend pane: a fixed tab key, a localized title and a line-graph icon, and it is
 * not stored in the database.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class TrendPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // The key ignores pi, so every trend pane maps to one shared tab key.
        return TabKey("tai_trend")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_trend)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.LINE_GRAPH
    }
}
