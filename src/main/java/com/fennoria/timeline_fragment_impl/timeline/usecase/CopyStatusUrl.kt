/*
 * Builds the web link for a status from the status and its own author, copies it to the clipboard
 * and shows a short toast.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.TkUtil
import twitter4j.Status

internal class CopyStatusUrl(
    private val status: Status,
    private val activity: FragmentActivity
) : Function0<Unit> {

    /**
     * When makeStatusUrl returns null, the method returns at once, so nothing is copied and no
     * toast appears; the toast shows only after a successful copy.
     */
    override fun invoke() {
        // ツイートURLの作成
        val urlString = TwitterUrlUtil.makeStatusUrl(status, status.user) ?: return

        // クリップボードにコピー
        TkUtil.setTextToClipboard(activity, urlString)
        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
    }

}
