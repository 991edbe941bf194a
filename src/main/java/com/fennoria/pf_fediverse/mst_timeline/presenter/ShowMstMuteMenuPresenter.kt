/*
 * Shows a menu of mute targets for a Mastodon status: its author, when a screen name resolves, and
 * each of its hashtags. Tapping an entry passes that target to
 * MuteUserPresenter.confirmMastodonOrMisskeyUserMute or to MuteHashtagUseCase.confirmHashtagMute.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.MuteHashtagUseCase
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.MuteUserPresenter
import mastodon4j.api.entity.Status

class ShowMstMuteMenuPresenter(
    val f: PagerFragmentImpl,
) {
    fun showMuteMenu(status: Status) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Mute Target")
        // The screen name is built with the tab account's instance name. A null account yields
        // null, so no user entry is added.
        val screenNameWIN = status.account?.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        if (screenNameWIN != null) {
            builder.addMenu(MenuIcon(TPIcons.muteUser), "user:@$screenNameWIN") {
                MuteUserPresenter(f).confirmMastodonOrMisskeyUserMute(screenNameWIN)
            }
        }
        // One entry is added per tag, in the status's order, and duplicate tag names give
        // duplicate entries. With no author and no tags, the dialog shows only its title.
        status.tags.forEach { tag ->
            builder.addMenu(MenuIcon(TPIcons.muteHashtag), "#" + tag.name) {
                // The same "#"-prefixed form is used for the label and for the mute call.
                val hashtagWithHash = "#" + tag.name
                MuteHashtagUseCase(f).confirmHashtagMute(hashtagWithHash)
            }
        }
        builder.create().show()
    }
}
