/*
 * Supplies the tab metadata for a reply pane that is stored in the database: it is DB-storable,
 * has a fixed tab key, a fixed pane_name_reply title and the REPLY icon.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R

class PaneInfoPropertyMstReply : PaneInfoProperty {
    /**
     * Builds a TabKey from the same constant text for every pi, so every pane of this kind gets
     * the same key value.
     */
    override fun tabKey(pi: PaneInfo) = TabKey("mst_reply")
    override val isDBStorableType = true

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_reply)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.REPLY
    }
}
