/*
 * Builds an icon menu dialog for one status and shows it. Each entry's click handler creates a new
 * helper bound to the timeline fragment and hands it the screen name, source app name or hashtag
 * taken from the status.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_core.MuteHashtagUseCase
import com.fennoria.pf_tw.timeline.usecase.MuteAppUseCase
import com.fennoria.shared_core.util.Twitter4JUtil

import twitter4j.Status

/**
 * Offers the status's user, its source app and each of its hashtags as mute targets. Each entry
 * opens its own confirmation step.
 */
class ShowMuteMenuPresenter(
    private val f: TwTimelineFragment
) {
    fun showMuteMenu(status: Status) {
        // Returns without building a dialog when the fragment has no activity.
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("Mute Target")

        // User
        val userName =
            ScreenName(status.user?.screenName ?: "")
        // The label interpolates the ScreenName object, so its text comes from that type's string
        // form.
        val userKey = "user:@$userName"
        builder.addMenu(MenuIcon(TPIcons.muteUser), userKey, onClick = {
            MuteUserPresenter(f).confirmTwitterUserMute(userName)
        })

        // App
        val appName = Twitter4JUtil.getSourceName(status.source)
        val appKey = "app:$appName"
        builder.addMenu(MenuIcon(TPIcons.muteApp), appKey, onClick = {
            MuteAppUseCase(f).confirmAppMute(appName)
        })

        // Hashtags
        for (entity in status.hashtagEntities) {
            // A status with no hashtags adds no entries here, and a repeated hashtag adds a
            // repeated entry.
            val hashtagKey = "#${entity.text}"
            builder.addMenu(MenuIcon(TPIcons.muteHashtag), hashtagKey, onClick = {
                val hashtag = "#${entity.text}"
                MuteHashtagUseCase(f).confirmHashtagMute(hashtag)
            })
        }
        // Shown only after every entry has been added.
        builder.create().show()
    }
}
