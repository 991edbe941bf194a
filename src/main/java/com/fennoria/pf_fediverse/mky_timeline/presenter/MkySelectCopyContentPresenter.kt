/*
 * Builds and shows an icon dialog of things to copy from a Misskey note: the display name, the
 * screen name with host, the body, mention-plus-body combinations, the note URL, and an entry that
 * opens a text selector screen with the full text. Every copy entry writes to the clipboard and
 * then shows a toast. Entries that need the user appear only for a non-null user. Body entries
 * appear only when the note's text is non-null. The URL and selector entries are always added.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.widget.Toast
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R
import jp.quasatro.util.TkUtil
import misskey4j.entity.Note
import misskey4j.entity.User

class MkySelectCopyContentPresenter(private val f: PagerFragmentImpl) {

    fun selectCopyContent(note: Note, user: User?) {
        // Without an attached activity nothing is shown, and every menu action below captures this
        // activity for the clipboard, toasts and starting the selector.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.browser_url_confirm_copy)

        if (user != null) {
            builder.addMenu(MenuIcon(TPIcons.copy), user.getDisplayName()) {
                TkUtil.setTextToClipboard(activity, user.getDisplayName())
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            builder.addMenu(MenuIcon(TPIcons.copy), "@" + user.getScreenNameWithHost()) {
                TkUtil.setTextToClipboard(activity, "@" + user.getScreenNameWithHost())
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        if (note.text != null) {
            builder.addMenu(MenuIcon(TPIcons.copy), R.string.theme_body) {
                // This entry copies the human-readable form of the content, while the combined
                // entries below append note.text unchanged.
                TkUtil.setTextToClipboard(activity, note.getHumanReadableContent())
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        if (user != null && note.text != null) {
            // The label shows the localized word for the body, but the copied value holds the
            // note's actual text after the mention.
            builder.addMenu(
                MenuIcon(TPIcons.copy),
                "@" + user.getScreenNameWithHost() + ": " + f.getString(R.string.theme_body)
            ) {
                TkUtil.setTextToClipboard(activity, "@" + user.getScreenNameWithHost() + ": " + (note.text ?: ""))
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            builder.addMenu(
                MenuIcon(TPIcons.copy),
                user.getDisplayName() + " @" + user.getScreenNameWithHost() + ": " + f.getString(R.string.theme_body)
            ) {
                TkUtil.setTextToClipboard(activity, "${user.getDisplayName()} @${user.getScreenNameWithHost()}: ${note.text ?: ""}")
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        // The URL is computed once when the dialog is built, from the note and the tab account's
        // instance name.
        val url = note.actualUri(f.tabAccountIdWIN.instanceName)
        builder.addMenu(MenuIcon(TPIcons.viewUrl.withColor(FuncColor.config)), "URL") {
            TkUtil.setTextToClipboard(activity, url)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        builder.addMenu(MenuIcon(TPIcons.copy), R.string.select_copy_content) {
            // The selector text is assembled line by line: name line (only with a user), date,
            // body, URL. With no user and null text it becomes the date, a newline, an empty body,
            // a newline and the URL.
            var text = if (user != null) {
                user.getDisplayName() + " @" + user.getScreenNameWithHost() + "\n"
            } else {
                ""
            }
            // 日付文字列追加
            val createdAt = TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(activity, note.createdAt)
            text += "${createdAt}\n"

            text += note.text ?: ""

            val url2 = note.actualUri(f.tabAccountIdWIN.instanceName)
            text += "\n$url2"

            // 文字列選択ダイアログ表示
            activity.startActivity(f.activityProvider.createTextSelectorActivityIntent(activity, text))
        }
        builder.create().show()
    }

}
