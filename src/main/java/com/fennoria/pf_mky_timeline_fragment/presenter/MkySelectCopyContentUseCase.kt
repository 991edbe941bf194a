/*
 * Builds and shows an icon dialog that offers parts of a Misskey note and its author as things to
 * copy. Each entry copies one string to the clipboard and confirms with a short toast, except the
 * last, which builds a full text block and opens it in a text-selector activity. Author entries
 * appear only when a user is given, and body entries only when the note has text. The URL and
 * text-selector entries are always added.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.displayName
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.TkUtil
import misskey4j.entity.Note
import misskey4j.entity.User

class MkySelectCopyContentUseCase(val f: PagerFragmentImpl) {
    fun selectCopyContent(note: Note, user: User?) {
        // Without an attached activity there is no context for the dialog, clipboard or toast, so
        // the call quietly does nothing.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.browser_url_confirm_copy)
        if (user != null) {
            builder.addMenu(user.displayName, TPIcons.copy) {
                TkUtil.setTextToClipboard(activity, user.displayName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            builder.addMenu("@" + user.getScreenNameWithHost(), TPIcons.copy) {
                TkUtil.setTextToClipboard(activity, "@" + user.getScreenNameWithHost())
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        if (note.text != null) {
            builder.addMenu(R.string.theme_body, TPIcons.copy) {
                // The entry appears whenever the raw text is non-null, but it copies
                // getHumanReadableContent() of the note. The two combined entries below paste the
                // raw note.text instead.
                TkUtil.setTextToClipboard(activity, note.getHumanReadableContent())
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        if (user != null && note.text != null) {
            builder.addMenu("@" + user.getScreenNameWithHost() + ": " + f.getString(R.string.theme_body), TPIcons.copy) {
                TkUtil.setTextToClipboard(activity, "@" + user.getScreenNameWithHost() + ": " + note.text)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            builder.addMenu(
                user.displayName
                    + " @" + user.getScreenNameWithHost() + ": "
                    + f.getString(R.string.theme_body),
                TPIcons.copy
            ) {
                TkUtil.setTextToClipboard(
                    activity,
                    user.displayName
                        + " @" + user.getScreenNameWithHost() + ": "
                        + note.text
                )
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        // The URL is resolved once against the tab account's instance name for the URL entry; the
        // text-selector entry below computes it again on tap.
        val uris = note.actualUri(f.tabAccountIdWIN.instanceName)
        builder.addMenu("URL", TPIcons.viewUrl.withColor(FuncColor.config)) {
            TkUtil.setTextToClipboard(activity, uris)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }
        builder.addMenu(R.string.select_copy_content, TPIcons.copy) {
            // The block is built only on tap: an optional author line, the formatted creation
            // time, the body, then the URL, separated by newlines.
            var content = ""
            if (user != null) {
                content += "${user.displayName} @${user.getScreenNameWithHost()}\n"
            }
            content += TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(
                activity,
                note.createdAt
            )

            content += "\n"
            // A null body leaves an empty line, so the URL still starts on its own line.
            content += note.text ?: ""
            content += "\n"
            content += note.actualUri(f.tabAccountIdWIN.instanceName)
            val intent = f.activityProvider.createTextSelectorActivityIntent(activity, content)
            activity.startActivity(intent)
        }
        val dialog = builder.create()
        dialog.show()
    }
}
