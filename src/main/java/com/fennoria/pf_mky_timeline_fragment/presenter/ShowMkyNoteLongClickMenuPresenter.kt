/*
 * Builds and shows the long-click menu for a Misskey note in an icon alert dialog. Every menu
 * action calls back into the fragment, its pager view model, its Misskey view model, or the mute
 * and debug presenters. The mute submenu is built from status, while reload and the debug entry
 * use data, so the two notes need not be the same object. The method always returns true, so a
 * long click counts as handled even when no dialog appears.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.text.SpannableStringBuilder
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.screenName
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.MisskeyIdConverter
import jp.quasatro.util.TkConfig
import jp.quasatro.util.toCommaSeparatedString
import jp.quasatro.util.toCommaSeparatedStringIfLong
import misskey4j.entity.Note
import misskey4j.entity.User

class ShowMkyNoteLongClickMenuPresenter(private val f: MkyTimelineFragment) {
    fun show(
        data: Note,
        status: Note,
        user: User?
    ): Boolean {
        // Falls back to an empty string when user is null, but the title is only set for a
        // non-null user, so "@" alone is never shown.
        val userName = user?.screenName ?: ""
        // A detached fragment has no activity; the method then returns true without showing a
        // menu.
        val activity = f.activity ?: return true
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        if (user != null) {
            builder.setTitle("@$userName")
        }

        // scroll to top
        builder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
            f.pagerFragmentViewModel.scrollToTop()
        }

        // scroll to bottom
        builder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
            f.pagerFragmentViewModel.scrollToBottom()
        }

        builder.addMenu(R.string.menu_mute, TPIcons.mute) {
            ShowMkyMuteMenuPresenter(f)
                .showMuteMenu(status)
        }

        // reload
        builder.addMenu(
            com.fennoria.pf_mst_timeline_fragment.R.string.reload_button,
            TPIcons.reload
        ) {
            // Reloads by data's id against the tab's account, passing the fragment's own view
            // model along.
            f.misskeyFragmentViewModel.reloadNote(
                data.id,
                f.tabAccountIdWIN,
                f.requireContext(),
                f.viewModel
            )
        }

        // The debug entry exists only while the debug-mode flag's current value is true, and is
        // checked each time the menu opens.
        if (TkConfig.debugMode.value) {
            // debug
            val spannable = SpannableStringBuilder()
            // The label holds the id (comma-grouped only when it is long) and then its character
            // count in parentheses.
            spannable.append(f.getString(R.string.menu_debug) + ":" +
                    data.id.toCommaSeparatedStringIfLong + "(" +
                    data.id.length + "桁)")
            spannable.append("\n")
            // A new converter is created for each id and turns the Misskey id into a long, shown
            // with comma grouping.
            spannable.append("longId=" + MisskeyIdConverter(f.logger).misskeyIdToLongId(data.id).toCommaSeparatedString)
            spannable.append("\n")
            spannable.append("user: @" + data.user?.screenName)
            // The userId line is added only when both the note's user and that user's id are
            // non-null.
            data.user?.id?.let { userId ->
                spannable.append(
                    "\nuserId: $userId=${
                        MisskeyIdConverter(f.logger).misskeyIdToLongId(userId)
                            .toCommaSeparatedString
                    }"
                )
            }
            builder.addMenu(spannable, TPIcons.debugInfo) {
                ShowMkyNoteDebugMenuPresenter(f).showDebugMenu(data)
            }
        }

        // show
        val alertDialog = builder.create()
        alertDialog.show()
        return true
    }
}
