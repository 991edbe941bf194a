/*
 * Builds the long-click menu for a Misskey favorite entry. The menu is titled with the user's
 * screen name when a user is known, and offers scrolling to the top or bottom of the list. In
 * debug mode it adds a summary item that opens ShowMkyFavoriteDebugMenuPresenter's dialog.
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
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.entity.Note
import misskey4j.entity.User

class ShowMkyFavoriteLongClickMenuPresenter(private val f: MkyTimelineFragment) {
    /**
     * Returns true on every path, including when the fragment has no activity and no dialog is
     * shown.
     */
    fun show(
        data: IFavoritesResponse,
        note: Note?,
        user: User?
    ): Boolean {
        // Empty when user is null, and in that case no title is set.
        val userName = user?.let { getScreenName(it) } ?: ""

        // show dialog
        val activity = f.activity ?: return true
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        // title
        if (user != null) {
            builder.setTitle("@$userName")
        }

        builder.addMenuByAction(MenuActionType.ScrollToTop) {
            f.pagerFragmentViewModel.scrollToTop()
        }
        builder.addMenuByAction(MenuActionType.ScrollToBottom) {
            f.pagerFragmentViewModel.scrollToBottom()
        }

        // デバッグ用メニュー
        if (TkConfig.debugMode) {
            val summary = SpannableStringBuilder().apply {
                append(f.getString(R.string.menu_debug) + ":" + data.id.getToCommaSeparatedStringIfLong())
                append("\n")
                // With a null user, Kotlin string concatenation makes this line read "user:
                // @null".
                append("user: @" + user?.let { getScreenName(it) })
                // The userId line appears only when a user id exists. It shows the raw id next to
                // its MisskeyIdConverter long form.
                user?.id?.let { userId ->
                    append("\nuserId: " + userId + "=" + MisskeyIdConverter(f.logger).misskeyIdToLongId(userId).getToCommaSeparatedString())
                }
            }
            builder.addMenu(MenuIcon(TPIcons.debugInfo), summary) {
                // Opens a second dialog for the same entry instead of acting directly.
                ShowMkyFavoriteDebugMenuPresenter(f).showDebugMenu(data)
            }
        }

        builder.create().show()
        return true
    }
}
