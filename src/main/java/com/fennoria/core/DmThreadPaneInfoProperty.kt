/*
 * Describes a direct-message thread pane that is not stored in the database and shows a mail icon.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

class DmThreadPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // The key ignores pi, so all thread panes share one key whatever their conversation.
        return TabKey("bs_dm_thread")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // The title is the conversation name from the pane parameters, not a string resource.
        return pi.param.convoName
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.MAIL
    }
}
