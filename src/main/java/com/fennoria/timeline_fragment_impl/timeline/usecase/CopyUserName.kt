/*
 * Copies a user's display name to the clipboard and shows a short toast when the object is
 * invoked.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.User

internal class CopyUserName(
    private val activity: FragmentActivity,
    private val user: User,
) : Function0<Unit> {
    override fun invoke() {
        // This is the display name with no at sign added, unlike CopyUserScreenName, which copies
        // "@" plus the screen name.
        TkUtil.setTextToClipboard(activity, user.name)
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }
}
