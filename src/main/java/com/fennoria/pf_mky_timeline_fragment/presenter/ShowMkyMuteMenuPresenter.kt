/*
 * Shows a "Mute Target" dialog listing the note's author and each hashtag on the note, and hands
 * the chosen entry to MuteUserPresenter or MuteHashtagUseCase, which ask for confirmation.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.presenter.MuteUserPresenter
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.usecase.MuteHashtagUseCase
import misskey4j.entity.Note

class ShowMkyMuteMenuPresenter(val fragment: TimelineFragment) {
    fun showMuteMenu(note: Note) {
        fragment.activity?.createIconAlertDialogBuilderFromIconProvider()?.let { builder ->
            builder.setTitle("Mute Target")

            // ユーザーミュート
            val screenNameEx = note.user?.toScreenNameWIN(fragment.tabAccountIdWIN.instanceName)
            if (screenNameEx != null) {
                builder.addMenu("user:@$screenNameEx", TPIcons.muteUser) {
                    MuteUserPresenter(fragment).confirmMastodonOrMisskeyUserMute(screenNameEx)
                }
            }

            // ハッシュタグ
            note.tags?.forEach { tag ->
                builder.addMenu("#$tag", TPIcons.muteHashtag) {
                    // The "#" prefix is added before the call, so a tag "cats" is passed as
                    // "#cats".
                    val tag2 = "#$tag"
                    MuteHashtagUseCase(fragment).confirmHashtagMute(tag2)
                }
            }
            // With no user and no tags the dialog still opens, showing only the title.
            builder.create().show()
        }
    }

}
