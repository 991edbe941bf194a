/*
 * Copies a screen name and a status's text as one line to the clipboard, then shows a short toast;
 * this is CopyNameScreenNameAndStatusText without the display name.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.Status
import twitter4j.User

internal class CopyScreenNameAndStatusText(private val activity: FragmentActivity,
                                  private val user: User,
                                  private val status: Status) : Function0<Unit> {
    override fun invoke() {
        @Suppress("SpellCheckingInspection")
        val s = "@" + user.screenName + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(status)
        TkUtil.setTextToClipboard(activity, s)
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }

}
