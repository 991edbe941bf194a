/*
 * Copies the name derived from a status's source field to the clipboard, then shows a short toast
 * when invoked.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.Status

internal class CopyStatusSourceName(private val activity: FragmentActivity,
                           private val status: Status
) : Function0<Unit> {
    override fun invoke() {
        // The clipboard receives what getSourceName derives from status.source, not the raw source
        // value itself.
        val s = Twitter4JUtil.getSourceName(status.source)
        TkUtil.setTextToClipboard(activity, s)
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }

}
