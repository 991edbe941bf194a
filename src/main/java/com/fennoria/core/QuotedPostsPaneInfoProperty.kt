/*
 * Describes a quoted-posts pane that is not stored in the database, shows a quote icon and has a
 * localized title.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class QuotedPostsPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey? {
        // Quoted-posts panes yield no tab key, whatever the pane parameters contain.
        return null
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        return context.getString(R.string.pane_name_quoted_posts)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.QUOTE
    }
}
