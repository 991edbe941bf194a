/*
 * Builds copy-to-clipboard dialogs for a direct message or a status, using the fragment's icon
 * dialog builder. Each menu entry's callback copies one piece of text, such as the author name,
 * screen name, body or a combination, and then shows a short "copied" toast. Entries that need the
 * author are added only when a user is passed. The status version also offers expanded-URL body
 * text, the status URL and its source name.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.widget.Toast

import c.b.a.a.a.a_2
import c.b.a.a.a.c_2

import com.fennoria.core.util.TPCoreUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment.MyFragmentImpl
import com.fennoria.timeline_fragment.R

import jp.quasatro.util.TkUtil

import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

class SelectCopyContentUseCase(val f: MyFragmentImpl) {
    fun selectCopyContent(dm: DirectMessage, user: User?) {
        // If the fragment has no activity, no dialog is built. Every callback captures this
        // activity for the clipboard and toast calls.
        val activity = f.activity ?: return

        val builder = f.iconProvider.createIconAlertDialogBuilder(activity)
        builder.setTitle(R.string.browser_url_confirm_copy)

        // 名前
        if (user != null) {
            // For the name and screen-name entries, the label is the exact text that gets copied.
            builder.addMenu(user.name, c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, user.name)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }

            // スクリーン名
            builder.addMenu("@" + user.screenName, c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, "@" + user.screenName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // 本文
        builder.addMenu(R.string.theme_body, c_2.COPY) callback@{
            // クリップボードにコピー
            TkUtil.setTextToClipboard(activity, dm.text)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // @ユーザー名 : 本文
        if (user != null) {
            // The label shows the localized body string as a placeholder, not the message text.
            // The copied value is "@" + screenName + ": " + text, for example "@sn: hello".
            builder.addMenu("@" + user.screenName + ": " + f.getString(R.string.theme_body), c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, "@" + user.screenName + ": " + dm.text)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // ダイアログを開く
        builder.create().show()
    }

    /**
     * The status version copies the body with expanded URLs through Twitter4JUtil instead of the
     * raw text. It also adds a name-plus-screen-name entry, a URL entry and a source entry.
     */
    fun selectCopyContent(status: Status, user: User?) {
        val activity = f.activity ?: return
        val builder = f.iconProvider.createIconAlertDialogBuilder(activity)
        builder.setTitle(R.string.browser_url_confirm_copy)

        // 名前
        if (user != null) {
            builder.addMenu(user.name, c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, user.name)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }

            // スクリーン名
            builder.addMenu("@" + user.screenName, c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, "@" + user.screenName)
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // 本文
        builder.addMenu(R.string.theme_body, c_2.COPY) callback@{
            // クリップボードにコピー
            TkUtil.setTextToClipboard(activity, Twitter4JUtil.getStatusTextWithExpandedURLs(status))
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // @ユーザー名 : 本文
        if (user != null) {
            builder.addMenu("@" + user.screenName + ": " + f.getString(R.string.theme_body), c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, "@" + user.screenName + ": " +
                        Twitter4JUtil.getStatusTextWithExpandedURLs(status))
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
            // The copied value joins the display name, the screen name and the expanded body, for
            // example "Name @sn: hello".
            builder.addMenu(user.name + " @" + user.screenName + ": " + f.getString(R.string.theme_body), c_2.COPY) callback@{
                // クリップボードにコピー
                TkUtil.setTextToClipboard(activity, user.name + " @" + user.screenName + ": " +
                        Twitter4JUtil.getStatusTextWithExpandedURLs(status))
                Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
            }
        }

        // URL
        builder.addMenu("URL", c_2.LINK) callback@{
            // The URL is built from the status and its own author (status.user), not from the user
            // parameter. If it is null, the callback returns without copying or showing a toast.
            val url = Twitter4JUtil.makeStatusUrl(status, status.user) ?: return@callback

            // クリップボードにコピー
            TkUtil.setTextToClipboard(activity, url)
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // ソース
        builder.addMenu(TPCoreUtil.getSourceName(status.source), a_2.COG) callback@{
            // クリップボードにコピー
            TkUtil.setTextToClipboard(activity, TPCoreUtil.getSourceName(status.source))
            Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
        }

        // ダイアログを開く
        builder.create().show()
    }
}
