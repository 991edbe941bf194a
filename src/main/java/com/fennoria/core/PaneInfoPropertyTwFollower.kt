/*
 * Supplies the tab metadata for a follower-list pane: it is not DB-storable, has no tab key and
 * shows the USERS icon. Its title comes from the pane's screenName.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R

class PaneInfoPropertyTwFollower : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // A non-null screenName such as "abc" is formatted into pane_name_follower. A null one
        // falls through the elvis to the profile_followers string.
        return pi.param.screenName?.run {
            context.getString(R.string.pane_name_follower, this)
        } ?: context.getString(R.string.profile_followers)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.USERS
    }
}
