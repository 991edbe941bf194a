/*
 * Shows an icon dialog that offers mute targets for one status: its author, the app that posted it
 * and each of its hashtags. Each entry creates its use case only when it is tapped, and passes the
 * target to that use case's confirm step. All entries share the same delete colour. The dialog is
 * built only while the fragment is attached to an activity.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import com.fennoria.core.util.TPCoreUtil
import com.fennoria.domain.FuncColor
import com.fennoria.icon_api.IconType
import com.fennoria.icon_api.MaterialIconType
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.usecase.MuteAppUseCase
import com.fennoria.timeline_fragment.timeline.usecase.MuteHashtagUseCase
import com.fennoria.timeline_fragment.timeline.usecase.MuteUserUseCase
import twitter4j.Status

class ShowMuteMenuPresenter(val f: TimelineFragment) {
    fun showMuteMenu(status: Status) {
        f.activity?.also { activity ->
            val builder = f.iconProvider.createIconAlertDialogBuilder(activity)
            builder.setTitle("Mute Target")

            // Read once, so the label and the tap handler use the same screen name.
            val screenName = status.user.screenName
            builder.addMenu("user:@$screenName", IconType.USER, FuncColor.twitterActionDelete) {
                MuteUserUseCase(f).confirmUserMute(screenName)
            }
            status.source.also { source ->
                val sourceName = TPCoreUtil.getSourceName(source)
                builder.addMenu("app:$sourceName", IconType.COG, FuncColor.twitterActionDelete) {
                    MuteAppUseCase(f).confirmAppMute(sourceName)
                }
            }
            // Adds one entry for each hashtag entity. When the status has no hashtags, no entry is
            // added.
            status.hashtagEntities.forEach {
                builder.addMenu("#${it.text}", MaterialIconType.HASH, FuncColor.twitterActionDelete) {
                    // The entity text has no leading "#", so it is added here. This way the mute
                    // target matches the label the user saw.
                    val text = "#${it.text}"
                    MuteHashtagUseCase(f).confirmHashtagMute(text)
                }
            }
            builder.create().show()
        }
    }
}
