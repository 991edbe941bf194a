/*
 * Copies one line holding a screen name and a direct message's text to the clipboard, then shows a
 * short toast; the user is supplied separately from the message.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.DirectMessage
import twitter4j.User

internal class CopyDirectMessageScreenNameAndText(
    private val activity: FragmentActivity,
    private val user: User,
    private val message: DirectMessage
) : Function0<Unit> {

    override fun invoke() {
        @Suppress("SpellCheckingInspection")
        val s = "@${user.screenName}: ${message.text}"
        TkUtil.setTextToClipboard(activity, s)
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }
}
