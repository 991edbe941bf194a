/*
 * Supplies the tab metadata for a trend pane: it is not DB-storable, has no tab key, a fixed
 * pane_name_trend title and the LINE_GRAPH icon. None of its members reads the PaneInfo passed to
 * it.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R

class PaneInfoPropertyTwTrend(
) : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_trend)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.LINE_GRAPH
    }
}
