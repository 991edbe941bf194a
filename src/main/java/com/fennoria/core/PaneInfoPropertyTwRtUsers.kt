/*
 * Supplies the tab metadata for the pane titled by the pane_name_rt_users string: it is not
 * DB-storable, has no tab key and shows the CHAT icon. None of its members reads the PaneInfo
 * passed to it.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R

class PaneInfoPropertyTwRtUsers(
) : PaneInfoProperty {
    override val isDBStorableType = false

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_rt_users)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.CHAT
    }

    override fun tabKey(pi: PaneInfo): TabKey? = null
}
