/*
 * Shows the long-press menu for a user in a Misskey reaction list, with scroll, mute, block and
 * reload entries, plus a debug entry when TkConfig.debugMode is on. show returns true on every
 * path, including when the fragment has no activity and nothing appears. The status note feeds the
 * mute menu, the data note feeds the debug entry, and the reaction's id drives the reload.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.text.SpannableStringBuilder
import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedString
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import misskey4j.entity.User

class ShowMkyUserReactionLongClickMenuPresenter(private val f: MkyTimelineFragment) {
    fun show(reaction: UsersReactionsResponse, data: Note, status: Note, user: User?): Boolean {
        // Empty only for a null user, and then no title is set, so the empty value is never shown.
        val screenName = user?.getScreenName() ?: ""

        val activity = f.activity
            ?: return true
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        if (user != null) {
            builder.setTitle("@$screenName")
        }

        // 先頭に戻る
        builder.addMenuByAction(MenuActionType.ScrollToTop) {
            f.pagerFragmentViewModel.scrollToTop()
        }

        // 末尾に戻る
        builder.addMenuByAction(MenuActionType.ScrollToBottom) {
            f.pagerFragmentViewModel.scrollToBottom()
        }

        // ミュートメニュー
        builder.addMenuByAction(MenuActionType.Mute) {
            ShowMkyMuteMenuPresenter(f).showMuteMenu(status)
        }

        // ブロックメニュー (自分(user.id)はブロック不可)
        val isSelf = user?.id == f.tabAccountIdWIN.accountId.rawValue
        if (user != null && !isSelf) {
            builder.addMenuByAction(MenuActionType.BlockUserDots) {
                MkyBlockUserPresenter(f).confirmBlockUser(user) { user ->
                    f.onAfterBlockUser(user)
                }
            }
        }

        // 再読み込みメニュー
        builder.addMenuByAction(MenuActionType.Reload) {
            f.misskeyFragmentViewModel.reloadUserReaction(reaction.id, f.tabAccountIdWIN, f.viewModel)
        }

        // デバッグメニュー
        if (TkConfig.debugMode) {
            val title = SpannableStringBuilder()
            // Labels the note id, comma-grouped when it parses as a long, with its length; a
            // 10-character id ends in "(10桁)".
            title.append(f.getString(R.string.menu_debug) + ":" + data.id.getToCommaSeparatedStringIfLong() + "(${data.id.length}桁)")
            title.append("\n")
            title.append("longId=" + MisskeyIdConverter(f.logger).misskeyIdToLongId(data.id).getToCommaSeparatedString())
            title.append("\n")
            title.append("user: @${data.user?.getScreenName()}")
            // The user id line is added only when the note has a user with a non-null id.
            data.user?.let { user -> user.id?.let { userId -> title.append("\nuserId: $userId=${MisskeyIdConverter(f.logger).misskeyIdToLongId(userId).getToCommaSeparatedString()}") } }

            builder.addMenu(MenuIcon(TPIcons.debugInfo), title) {
                ShowMkyNoteDebugMenuPresenter(f).showDebugMenu(data)
            }
        }

        // The dialog is shown directly and not stored as the fragment's current dialog.
        builder.create().show()
        return true
    }
}
