/*
 * Shows an icon menu of copy actions for a toot. Each entry puts one text on the clipboard and
 * confirms it with a short toast. The name and user ID entries, and the combined ones, are added
 * only when an account is given. The last entry opens a text-selection screen with a combined
 * text. Entries appear in the order they are added.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.widget.Toast
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.displayNameOrUserName
import com.fennoria.domain_fediverse.humanReadableContent
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.domain_fediverse.getHumanReadableContent
import jp.quasatro.util.TkUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Holds only the fragment; the activity is read again on each call.
 */
class MstSelectCopyContentPresenter(private val fragment: PagerFragmentImpl) {
    /**
     * Builds a copy menu for the status. The name and user ID entries appear only when an account
     * is given.
     */
    fun selectCopyContent(status: Status, account: Account?) {
        // Returns without showing anything once the fragment has no activity.
        val activity = fragment.activity ?: return
        // The builder comes from the activity's icon provider, so each entry can carry an icon.
        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setTitle(R.string.browser_url_confirm_copy)
        val icons = TPIcons

        if (account != null) {
            // ニックネームコピー
            dialogBuilder.addMenu(MenuIcon(icons.copy), account.displayNameOrUserName) {
                // The label and the copied text are the same value.
                TkUtil.setTextToClipboard(activity, account.displayNameOrUserName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }

            // ユーザIDコピー
            dialogBuilder.addMenu(MenuIcon(icons.copy), "@" + account.acct) {
                // The acct gets an @ in front for both the label and the copied text: for acct
                // bob, it copies @bob.
                TkUtil.setTextToClipboard(activity, "@" + account.acct)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // 本文コピー
        dialogBuilder.addMenu(MenuIcon(icons.copy), R.string.theme_body) {
            // The label is the localized word for body; what is copied is the toot's readable
            // content.
            TkUtil.setTextToClipboard(activity, status.humanReadableContent)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // ユーザID、本文コピー
        if (account != null) {
            dialogBuilder.addMenu(MenuIcon(icons.copy), "@" + account.acct + ": " + fragment.getString(R.string.theme_body)) {
                // The label names the body with the localized word, while the copy puts the
                // content after the prefix: @bob: followed by the text.
                TkUtil.setTextToClipboard(activity, "@" + account.acct + ": " + status.humanReadableContent)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }

            // ニックネーム、ユーザID、本文コピー
            dialogBuilder.addMenu(MenuIcon(icons.copy), account.displayNameOrUserName + " @" + account.acct + ": " + fragment.getString(R.string.theme_body)) {
                // Copies the name, then a space, the @ and acct, a colon, and the content, all in
                // one line.
                TkUtil.setTextToClipboard(
                    activity,
                    account.displayNameOrUserName + " @" + account.acct + ": " + status.humanReadableContent
                )
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // URL
        run {
            // The icon is tinted with the config color, unlike the plain copy entries.
            dialogBuilder.addMenu(MenuIcon(icons.viewUrl.withColor(FuncColor.config)), "URL") {
                val url = status.url
                // Copies the toot's url as it is.
                TkUtil.setTextToClipboard(activity, url)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // タップ元コピー
        val srcName = status.application?.name
        // The app entry is added only for a non-null, non-empty application name.
        if (srcName != null && srcName.isNotEmpty()) {
            // This entry copies the application name that labels it.
            dialogBuilder.addMenu(MenuIcon(icons.app.icon, FuncColor.config), srcName) {
                TkUtil.setTextToClipboard(activity, srcName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // テキスト選択
        dialogBuilder.addMenu(MenuIcon(icons.copy), R.string.select_copy_content) {
            // 共有データ作成
            var text = ""
            // ニックネームとユーザID
            if (account != null) {
                // The header line: name, a space, then @acct.
                text += "${account.displayNameOrUserName} @${account.acct}\n"
            }
            // 時刻
            text += TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(activity, status.createdAt)
            // The time text comes from the toot's creation time, formatted either as a date or as
            // elapsed time.
            text += "\n"
            // 本文
            text += status.humanReadableContent
            // The body ends with a newline, so the "\n" before the application name or the URL
            // leaves an empty line after the body.
            text += "\n"
            // タップ元
            if (status.application != null) {
                // Example with an account and an application: the lines are name @acct, the time,
                // the body, an empty line, the application name, then the URL.
                text += "\n" + status.application?.name
            }
            // URL
            text += "\n" + status.url

            // The assembled text goes to the text-selection screen instead of the clipboard.
            val intent = fragment.activityProvider.createTextSelectorActivityIntent(activity, text)
            activity.startActivity(intent)
        }

        // The dialog is created and shown at once. Each entry copies its text and confirms with a
        // short toast.
        val adapter = dialogBuilder.create()
        adapter.show()
    }
}
