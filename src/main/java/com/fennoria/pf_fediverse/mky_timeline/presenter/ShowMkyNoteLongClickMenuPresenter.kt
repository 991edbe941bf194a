/*
 * Builds and shows the long-click menu for a Misskey note in a timeline fragment. show puts
 * together an icon alert dialog with view actions (design settings, scrolling), note and user
 * actions (mute, block, emoji reload) and, in debug mode, a debug-info entry, then displays it.
 * Each entry's handler hands off to another presenter or to the fragment's view models, so the
 * menu keeps no state of its own.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core.presenter.ShowDesignConfigDialogPresenter
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.screenName
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import jp.quasatro.util.toCommaSeparatedStringIfLong
import misskey4j.entity.Note
import misskey4j.entity.User

class ShowMkyNoteLongClickMenuPresenter(
    private val f: MkyTimelineFragment
) {
    /**
     * Returns true on every path, including when no dialog can be shown; data is the note used for
     * reloading and debug info, while status is the one passed to the mute menu.
     */
    fun show(data: Note, status: Note, user: User?): Boolean {
        // Falls back to an empty string when user or its screen name is null, so a non-null user
        // with a null screen name gets a title of just "@".
        val targetUserScreenName = if (user != null) {
            user.screenName ?: ""
        } else {
            ""
        }

        // A fragment with no activity gets no dialog.
        val activity = f.activity ?: return true
        val alertDlgBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        if (user != null) {
            alertDlgBuilder.setTitle("@" + targetUserScreenName)
        }

        // デザイン設定
        alertDlgBuilder.addMenuByAction(MenuActionType.DesignConfig) {
            ShowDesignConfigDialogPresenter(f).show {
                f.pagerFragmentViewModel.updateAllTabs()
            }
        }

        // 一番上へ
        alertDlgBuilder.addMenuByAction(MenuActionType.ScrollToTop) {
            f.pagerFragmentViewModel.scrollToTop()
        }

        // 一番下へ
        alertDlgBuilder.addMenuByAction(MenuActionType.ScrollToBottom) {
            f.pagerFragmentViewModel.scrollToBottom()
        }

        // ミュート
        alertDlgBuilder.addMenuByAction(MenuActionType.Mute) {
            ShowMkyMuteMenuPresenter(f).showMuteMenu(status)
        }

        // ユーザーをブロック
        val showBlockMenu = (user?.id != f.tabAccountIdWIN.accountId.rawValue)
        if (user != null && showBlockMenu) {
            alertDlgBuilder.addMenuByAction(MenuActionType.BlockUserDots) {
                MkyBlockUserPresenter(f).confirmBlockUser(user) {
                    f.onAfterBlockUser(it)
                }
            }
        }

        // 絵文字付きで再読み込み
        alertDlgBuilder.addMenuByAction(MenuActionType.ReloadWithNewEmojis) {
            f.misskeyFragmentViewModel.reloadNoteAndEmojis(
                data.id,
                f.tabAccountIdWIN,
                f.viewModel
            )
        }

        // [DEBUG INFO]
        if (TkConfig.debugMode) {
            // The label holds the note id (comma-formatted when long) with its digit count, that
            // id converted to a long, the author's screen name and, when present, the author's id
            // with its long form.
            val sb = SpannableStringBuilder()
            sb.append(f.getString(R.string.menu_debug) + ":" + data.id.toCommaSeparatedStringIfLong + "(${data.id.length}桁)")
            sb.append("\n")
            sb.append("longId=" + MisskeyIdConverter(f.logger).misskeyIdToLongId(data.id).toCommaSeparatedString)
            sb.append("\n")
            sb.append("user: @" + (data.user?.screenName))
            data.user?.id?.let { userId ->
                sb.append("\nuserId: " + userId + "=" + MisskeyIdConverter(f.logger).misskeyIdToLongId(userId).toCommaSeparatedString)
            }
            alertDlgBuilder.addMenu(
                MenuIcon(TPIcons.debugInfo),
                sb
            ) {
                ShowMkyNoteDebugMenuPresenter(f)
                    .showDebugMenu(data)
            }
        }
        // Created and shown only after every entry has been added.
        alertDlgBuilder
            .create()
            .show()

        return true
    }
}
