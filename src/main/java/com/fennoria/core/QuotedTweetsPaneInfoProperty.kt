/*
 * Describes a quoted-tweets pane, marked database-storable, whose tab key and title gain the
 * user's screen name when the pane parameters supply one.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class QuotedTweetsPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = true

    override fun tabKey(pi: PaneInfo): TabKey {
        // A null screen name gives quoted_tweets; bob gives quoted_tweets_bob.
        val screenName = pi.param.screenName ?: return TabKey("quoted_tweets")
        return TabKey("quoted_tweets_$screenName")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val screenName = pi.param.screenName ?: return context.getString(R.string.pane_name_quoted_tweets)
        // With a screen name the title is the localized label followed by the handle in
        // parentheses, e.g. bob appends (@bob) directly after the label with no space.
        return context.getString(R.string.pane_name_quoted_tweets) + "(@" + screenName + ")"
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.CHAT
    }
}
