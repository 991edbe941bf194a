/*
 * Shows a dialog of mute targets for a legacy-timeline note: one entry for the author's screen
 * name and one entry for each of the note's tags. Tapping an entry only starts the matching
 * confirmation flow, and the mute itself is applied there.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.MuteHashtagUseCase
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import misskey4j.entity.Note

class ShowMkyMuteMenuPresenter(private val f: LegacyTimelineFragment) {
    fun showMuteMenu(note: Note) {
        val instance = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(instance)
        builder.setTitle("Mute Target")

        // 対象ユーザー
        val sn = note.user?.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        // The screen name is null when the note has no user, and then no user entry is added; a
        // note without tags adds no hashtag entries either.
        if (sn != null) {
            builder.addMenu(MenuIcon(TPIcons.muteUser), "user:@$sn") {
                MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(sn)
            }
        }

        // 対象ハッシュタグ
        note.tags?.forEach { tag ->
            builder.addMenu(MenuIcon(TPIcons.muteHashtag), "#$tag") {
                // The tag is passed with a leading '#'.
                MuteHashtagUseCase(f).confirmHashtagMute("#$tag")
            }
        }

        builder.create().show()
    }
}
