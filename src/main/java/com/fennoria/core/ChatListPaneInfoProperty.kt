/*
 * Describes the chat list pane to the pane framework: a fixed tab key, a localized title and a
 * mail icon, and it is not stored in the database.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class ChatListPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // The key ignores pi, so every chat list pane maps to one shared tab key.
        return TabKey("bs_dm_thread_list")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_chat_list)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.MAIL
    }
}
