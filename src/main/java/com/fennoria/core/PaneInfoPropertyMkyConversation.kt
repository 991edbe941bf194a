/*
 * Supplies the tab metadata for a conversation pane: it is not DB-storable, has no tab key, shows
 * the CHAT icon and takes its title from the pane parameters.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R

class PaneInfoPropertyMkyConversation : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // Only a null title falls back to the pane_name_conversation string, so an empty title is
        // kept as it is.
        return pi.param.title ?: context.getString(R.string.pane_name_conversation)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.CHAT
    }
}
