/*
 * Builds and shows the long-press menu for a favorited Misskey note as an icon dialog whose items
 * route scrolling to the fragment's pagerFragmentViewModel. In debug mode it adds one more entry
 * that summarizes the favorite id and the author's id, and tapping it opens
 * ShowMkyFavoriteDebugMenuPresenter for the same favorite record. If the fragment has no activity,
 * no dialog is built.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.text.SpannableStringBuilder
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.MisskeyIdConverter
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedString
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.entity.Note
import misskey4j.entity.User

class ShowMkyFavoriteLongClickMenuPresenter(private val fragment: MkyTimelineFragment) {
    fun show(data: IFavoritesResponse, note: Note, user: User?): Boolean {
        // A null user gives an empty name, but the title below is only set when the user exists,
        // so an empty "@" title is never shown.
        val screenName = user?.getScreenName() ?: ""

        fragment.activity?.let { activity ->
            val builder = activity.createIconAlertDialogBuilderFromIconProvider()
            if (user != null) {
                builder.setTitle("@$screenName")
            }

            builder.addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
                fragment.pagerFragmentViewModel.scrollToTop()
            }
            builder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
                fragment.pagerFragmentViewModel.scrollToBottom()
            }

            if (TkConfig.debugMode.value) {
                // デバッグ情報
                val builder2 = SpannableStringBuilder()
                // The first label line is the localized debug word, a colon and the favorite id,
                // formatted with comma grouping when it reads as a long.
                builder2.append(fragment.getString(R.string.menu_debug) + ":" + data.id.getToCommaSeparatedStringIfLong())
                builder2.append("\n")
                builder2.append("user: @${user?.getScreenName()}")
                if (user != null) {
                    val userId = user.getId()
                    if (userId != null) {
                        // Shows the raw id next to its MisskeyIdConverter long form, so both
                        // values appear on one line.
                        builder2.append("\nuserId: " + userId + "=" + MisskeyIdConverter(fragment.logger).misskeyIdToLongId(userId).getToCommaSeparatedString())
                    }
                }

                builder.addMenu(builder2, TPIcons.debugInfo) {
                    ShowMkyFavoriteDebugMenuPresenter(fragment).showDebugMenu(data)
                }
            }

            builder.create().show()
        }
        // Returns true in every case, including when there is no activity and no dialog appears.
        return true
    }

}
