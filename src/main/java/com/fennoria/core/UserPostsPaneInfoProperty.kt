/*
 * Describes a user-posts pane, marked database-storable, whose tab key and title depend on the
 * user held in screenNameWIN and on the selected userTweetMode. The key combines a per-user base
 * with a mode suffix, so one user's posts, media and posts-only views get distinct tabs. The title
 * also depends on userOnUserPostsDeck, choosing between a mode label alone and the user's name,
 * with titleOfUser from PaneInfoPropertyCollection producing that name.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon

import android.content.Context

import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneParam
import com.fennoria.domain.TabKey

import com.fennoria.public_resource.R

class UserPostsPaneInfoProperty : PaneInfoProperty {
    override val isDBStorableType: Boolean
        get() = true

    override fun tabKey(pi: PaneInfo): TabKey {
        // The key is built in two steps: a base from the user's screen name and instance name,
        // then a suffix chosen by the tweet mode.
        val screenNameWIN = pi.param.screenNameWIN.let {
            // A null screenNameWIN gives the generic base; screen name alice on instance x gives
            // bs_user_posts_alice_x.
            val base = if (it == null) "bs_user_posts" else "bs_user_posts_${it.screenName}_${it.instanceName}"
            val mode = pi.param.userTweetMode
            // TweetsOnly appends _exclude_replies and Media appends _media, e.g. alice on x in
            // Media mode yields bs_user_posts_alice_x_media; any other mode keeps the bare base.
            when (mode) {
                PaneParam.UserTweetMode.TweetsOnly -> "${base}_exclude_replies"
                PaneParam.UserTweetMode.Media -> "${base}_media"
                else -> base
            }
        }
        return TabKey(screenNameWIN)
    }

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        // The title has three branches: no user gives the generic posts title, a pane with
        // userOnUserPostsDeck set shows only a mode label, and any other pane leads with the
        // user's title.
        return pi.param.screenNameWIN.let { screenNameWIN ->
            when {
                screenNameWIN == null ->
                    context.getString(R.string.pane_name_posts)
                // Here the title names only the mode: Media gives the media label, and
                // TweetsWithReplies joins the posts and reply labels with a plus sign; a mode not
                // listed falls back to the user's title.
                pi.param.userOnUserPostsDeck ->
                    when (pi.param.userTweetMode) {
                        PaneParam.UserTweetMode.TweetsOnly ->
                            context.getString(R.string.pane_name_posts)
                        PaneParam.UserTweetMode.Media ->
                            context.getString(R.string.pane_name_media)
                        PaneParam.UserTweetMode.TweetsWithReplies ->
                            context.getString(R.string.pane_name_posts) +
                                "+" + context.getString(R.string.pane_name_reply)
                        else ->
                            PaneInfoPropertyCollection.titleOfUser(screenNameWIN, pi)
                    }
                else -> {
                    // Outside that deck, TweetsOnly and Media add their label in parentheses after
                    // the user's title, e.g. the user title followed by the media label in
                    // parentheses.
                    when (pi.param.userTweetMode) {
                        PaneParam.UserTweetMode.TweetsOnly ->
                            PaneInfoPropertyCollection.titleOfUser(screenNameWIN, pi) + "(" +
                                context.getString(R.string.menu_user_posts_only_posts) + ")"
                        PaneParam.UserTweetMode.Media ->
                            PaneInfoPropertyCollection.titleOfUser(screenNameWIN, pi) + "(" +
                                context.getString(R.string.pane_name_media) + ")"
                        // TweetsWithReplies, like any mode not listed, shows the user's title with
                        // no suffix.
                        PaneParam.UserTweetMode.TweetsWithReplies ->
                            PaneInfoPropertyCollection.titleOfUser(screenNameWIN, pi)
                        else ->
                            PaneInfoPropertyCollection.titleOfUser(screenNameWIN, pi)
                    }
                }
            }
        }
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.USER
    }
}
