/*
 * Describes a single feed pane, marked database-storable, whose tab key and title both come from
 * the feed's own pane parameters.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.domain.TPIcons

class FeedPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = true

    override fun tabKey(pi: PaneInfo): TabKey {
        val feedUri = pi.param.feedUri
        // Embedding the feed URI gives each feed a distinct key, e.g. a feedUri of abc yields
        // bs_feed_abc.
        return TabKey("bs_feed_$feedUri")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // The title is the feed name as stored in the parameters.
        return pi.param.feedName
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return TPIcons.listIcon
    }
}
