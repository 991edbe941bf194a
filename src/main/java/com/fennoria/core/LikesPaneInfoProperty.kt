/*
 * Describes a likes pane, not stored in the database, whose tab key and title depend on whether
 * the pane parameters name a user.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class LikesPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = false

    override fun tabKey(pi: PaneInfo): TabKey {
        // Without a screen name the key falls back to bs_like; with one, e.g. alice, it becomes
        // bs_like_alice, so each user's likes get a separate tab.
        val screenName = pi.param.screenName ?: return TabKey("bs_like")
        return TabKey("bs_like_$screenName")
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // The title uses the same fallback: the generic likes string, or the formatted likes-of
        // string with the screen name as its argument.
        val screenName = pi.param.screenName ?: return context.getString(R.string.pane_name_favorite_like)
        return context.getString(R.string.pane_name_likes_of, screenName)
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.HEART
    }
}
