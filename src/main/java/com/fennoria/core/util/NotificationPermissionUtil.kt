package com.fennoria.core.util

import android.app.Activity
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger

/**
 * Explains why the app asks for the notification permission (the post workers report their
 * progress and result by notification) before the caller asks again or opens the app's settings.
 */
object NotificationPermissionUtil {

    fun showNotificationPermissionRationaleDialog(
        activity: Activity,
        logger: MyLogger,
        onOk: () -> Unit,
        onCancel: () -> Unit,
    ) {
        logger.dd { "show notification permission rationale" }
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.require_notification_permission)
            .setPositiveButton(R.string.common_ok) { _, _ -> onOk() }
            .setNegativeButton(R.string.common_cancel) { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }
}
