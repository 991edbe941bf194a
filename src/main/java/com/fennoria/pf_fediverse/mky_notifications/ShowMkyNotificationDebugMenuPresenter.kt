/*
 * Shows a "Debug" dialog for one Misskey notification with an OK button and a single entry. That
 * entry runs MkyNotificationJsonDumpForDebugUseCase for the notification's id, using the tab's
 * account.
 */
package com.fennoria.pf_fediverse.mky_notifications

import com.fennoria.common.R
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import misskey4j.entity.Notification

class ShowMkyNotificationDebugMenuPresenter(private val f: PagerFragmentImpl) {
    fun showDebugMenu(
        notification: Notification
    ) {
        // Shows nothing when the fragment is not attached to an activity.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")
        builder.addMenu("JSONダンプ(DBから取得)") {
            val useCase =
                MkyNotificationJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
            useCase.dump(notification.id)
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }
}
