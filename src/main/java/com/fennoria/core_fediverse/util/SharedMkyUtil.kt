package com.fennoria.core_fediverse.util

import android.app.Activity
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog

object SharedMkyUtil {

    /**
     * Asks before a note is made local only (it then stays on the user's own server); onOk runs
     * only when the user agrees.
     */
    fun showLocalOnlyConfirmDialog(activity: Activity, onOk: () -> Unit) {
        MyAlertDialog.Builder(activity)
            .setTitle(R.string.set_local_only)
            .setMessage(R.string.set_local_only_message)
            .setPositiveButton(R.string.common_ok) { _, _ -> onOk() }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
