/*
 * Copies a direct message's text to the clipboard unchanged and then shows a short toast when the
 * object is invoked.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.DirectMessage

internal class CopyDirectMessageText(
    private val activity: FragmentActivity,
    private val message: DirectMessage,
) : Function0<Unit> {
    override fun invoke() {
        // The text goes out as it is, with no sender name or prefix added, unlike
        // CopyDirectMessageScreenNameAndText.
        TkUtil.setTextToClipboard(activity, message.text)
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }
}
