/*
 * Builds a dialog of copy choices for one Bluesky post and shows it. Which items appear depends on
 * what the post offers: the name items need a user, the body item needs text, and the combined
 * items need both. The URL item and the text-selector item always appear. Each copy item puts its
 * text on the clipboard and shows a "copied" toast. The text selector instead gets one string that
 * joins the name line, the date, the body and the URL.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.widget.Toast
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getUrl
import com.fennoria.domain.FuncColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.TkUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

/**
 * The copy menu of a Bluesky post (the post menu's "copy" item and the COPY tap action): the
 * author's name and handle, the body, both combined, the post's URL, and the text selector.
 */
class BsSelectCopyContentPresenter(private val f: BsTimelineFragment) {

    fun selectCopyContent(status: FeedDefsFeedViewPost, user: ActorDefsProfileViewBasic?) {
        // With no activity there is no context for the dialog, so no menu is shown.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.browser_url_confirm_copy)
        // This is null when getToFeedPost gives no post record, and then every item that needs the
        // body is left out.
        val text = status.post.getToFeedPost()?.text

        if (user != null) {
            builder.addMenu(MenuIcon(TPIcons.copy), user.getDisplayNameOrHandle()) {
                TkUtil.setTextToClipboard(activity, user.getDisplayNameOrHandle())
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            // The handle items always prefix "@", so handle "alice" is copied as "@alice".
            builder.addMenu(MenuIcon(TPIcons.copy), "@" + user.handle) {
                TkUtil.setTextToClipboard(activity, "@" + user.handle)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        if (text != null) {
            // The label is the resource name for "body", not the text itself, which keeps long
            // posts out of the menu.
            builder.addMenu(MenuIcon(TPIcons.copy), R.string.theme_body) {
                TkUtil.setTextToClipboard(activity, text)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        if (user != null && text != null) {
            // The label shows the "body" resource name, but the clipboard gets the real text:
            // handle "alice" and text "hi" copy as "@alice: hi".
            builder.addMenu(MenuIcon(TPIcons.copy), "@" + user.handle + ": " + f.getString(R.string.theme_body)) {
                TkUtil.setTextToClipboard(activity, "@" + user.handle + ": " + text)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            builder.addMenu(
                MenuIcon(TPIcons.copy),
                user.getDisplayNameOrHandle() + " @" + user.handle + ": " + f.getString(R.string.theme_body)
            ) {
                TkUtil.setTextToClipboard(activity, "${user.getDisplayNameOrHandle()} @${user.handle}: $text")
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }
        // The URL is computed once here, and both the URL item and the text selector use it.
        val url = status.getUrl()
        builder.addMenu(MenuIcon(TPIcons.viewUrl.withColor(FuncColor.config)), "URL") {
            TkUtil.setTextToClipboard(activity, url)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // Opens the text selector with the name line (only when a user is given), the date, the
        // body and the URL, each on its own line.
        builder.addMenu(MenuIcon(TPIcons.copy), R.string.select_copy_content) {
            // With a user, a date and text "hi", this builds "Name @alice\n<date>\nhi\n<url>".
            // With no user, the string starts at the date.
            var selectable = if (user != null) "${user.getDisplayNameOrHandle()} @${user.handle}\n" else ""
            status.post.getCreatedAtAsDate()?.let { selectable += TPDateTimeUtil.formatDateTimeText(activity, it).toString() + "\n" }
            selectable += text ?: ""
            selectable += "\n$url"
            activity.startActivity(f.activityProvider.createTextSelectorActivityIntent(activity, selectable))
        }
        builder.create().show()
    }
}
