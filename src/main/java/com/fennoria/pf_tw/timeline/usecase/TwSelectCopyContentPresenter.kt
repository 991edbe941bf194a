/*
 * Builds two copy menus on the fragment's activity, one for a tweet and one for a direct message.
 * Each entry copies one piece of text to the clipboard and shows the same copied toast. The dialog
 * is shown only after every entry has been added, so the order of addMenu calls is the menu order.
 * When user is null, the name, screen-name and prefixed-body entries are left out, and when the
 * fragment has no activity nothing is shown. Only the tweet menu also offers the URL, the client
 * source name and a full-text selection screen.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.icon_api.MenuIcon
import android.widget.Toast
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getStatusUrl
import jp.quasatro.util.TkUtil
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

class TwSelectCopyContentPresenter(private val pagerFragment: PagerFragmentImpl) {

    fun selectCopyContent(status: Status, user: User?) {
        val activity = pagerFragment.activity ?: return
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
            .setTitle(R.string.browser_url_confirm_copy)

        if (user != null) {
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), user.name) {
                TkUtil.setTextToClipboard(activity, user.name)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                    .show()
            }
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), "@" + user.screenName) {
                TkUtil.setTextToClipboard(activity, "@" + user.screenName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // run only groups the body entries; it introduces no values of its own.
        run {
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), R.string.theme_body) {
                // The body text with URLs expanded is built when the entry is tapped, not when the
                // menu is built.
                val text = Twitter4JUtil.getStatusTextWithExpandedURLs(status)
                TkUtil.setTextToClipboard(activity, text)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                    .show()
            }
            if (user != null) {
                alertDialogBuilder.addMenu(
                    MenuIcon(TPIcons.copy),
                    "@" + user.screenName + ": " + pagerFragment.getString(R.string.theme_body),
                ) {
                    // For example, screen name alice gives "@alice: " followed by the expanded
                    // body.
                    val text =
                        "@" + user.screenName + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(
                            status
                        )
                    TkUtil.setTextToClipboard(activity, text)
                    Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                        .show()
                }
                alertDialogBuilder.addMenu(
                    MenuIcon(TPIcons.copy),
                    user.name + " @" + user.screenName + ": " + pagerFragment.getString(R.string.theme_body),
                ) {
                    // For example, name Alice with screen name alice gives "Alice @alice: "
                    // followed by the expanded body.
                    val text =
                        user.name + " @" + user.screenName + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(
                            status
                        )
                    TkUtil.setTextToClipboard(activity, text)
                    Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }

        // URL
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.viewUrl.withColor(FuncColor.config)), "URL") {
            TkUtil.setTextToClipboard(activity, status.getStatusUrl())
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // The source name is both the entry's label and the copied text, and getSourceName is
        // called for each use.
        alertDialogBuilder.addMenu(MenuIcon(TPIcons.app.icon, FuncColor.config), Twitter4JUtil.getSourceName(status.source)) {
            TkUtil.setTextToClipboard(activity, Twitter4JUtil.getSourceName(status.source))
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), R.string.select_copy_content) {
            // Builds text such as "Alice @alice\n<date or elapsed
            // time>\n<body>\n\n<source>\n<url>". The first line is dropped when user is null. This
            // entry opens the text selector instead of copying, so no toast is shown.
            var content = ""
            if (user != null) {
                content += user.name + " @" + user.screenName + "\n"
            }
            content += TPDateTimeUtil.formatDateTextOrElapsedTime(activity, status.createdAt).toString() + "\n"
            content += Twitter4JUtil.getStatusTextWithExpandedURLs(status) + "\n\n"
            content += Twitter4JUtil.getSourceName(status.source) + "\n"
            content += status.getStatusUrl()
            val intent =
                pagerFragment.activityProvider.createTextSelectorActivityIntent(activity, content)
            activity.startActivity(intent)
        }

        alertDialogBuilder.create().show()
    }

    /**
     * The DM menu copies dm.text as it is, without URL expansion, and has no URL, source or
     * selection entries.
     */
    fun selectCopyContent(dm: DirectMessage, user: User?) {
        val activity = pagerFragment.activity ?: return
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
            .setTitle(R.string.browser_url_confirm_copy)

        if (user != null) {
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), user.name) {
                TkUtil.setTextToClipboard(activity, user.name)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                    .show()
            }
            alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), "@" + user.screenName) {
                TkUtil.setTextToClipboard(activity, "@" + user.screenName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        alertDialogBuilder.addMenu(MenuIcon(TPIcons.copy), R.string.theme_body) {
            // The body entry copies the raw message text.
            val text = dm.text
            TkUtil.setTextToClipboard(activity, text)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                .show()
        }

        if (user != null) {
            alertDialogBuilder.addMenu(
                MenuIcon(TPIcons.copy),
                "@" + user.screenName + ": " + pagerFragment.getString(R.string.theme_body),
            ) {
                val text = "@" + user.screenName + ": " + dm.text
                TkUtil.setTextToClipboard(activity, text)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Shown only after all entries have been added.
        alertDialogBuilder.create().show()
    }
}
