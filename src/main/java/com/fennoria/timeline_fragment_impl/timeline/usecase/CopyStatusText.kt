/*
 * Copies a status's text to the clipboard and shows a short toast; nothing such as the author's
 * name is added to the text.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.Status

internal class CopyStatusText(private val activity: FragmentActivity,
                              private val status: Status) : Function0<Unit> {
    override fun invoke() {
        // The text comes from getStatusTextWithExpandedURLs instead of the raw status text, so it
        // matches what the other copy actions use.
        TkUtil.setTextToClipboard(activity, Twitter4JUtil.getStatusTextWithExpandedURLs(status))
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }
}
