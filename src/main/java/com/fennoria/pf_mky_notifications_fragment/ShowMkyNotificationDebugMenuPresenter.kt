/*
 * Shows a "Debug" dialog for one notification, with a single menu item that dumps that
 * notification's JSON by its id and an OK button. Nothing is shown when the fragment has no
 * activity.
 */
package com.fennoria.pf_mky_notifications_fragment

import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_notifications_fragment.R
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl

import misskey4j.entity.Notification

class ShowMkyNotificationDebugMenuPresenter(private val f: PagerFragmentImpl) {
    fun showDebugMenu(
        notification: Notification
    ) {
        val activity = f.activity ?: return
        val builder: IconAlertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")
        builder.addMenu("JSONダンプ(DBから取得)") {
            // The dump use case receives the fragment and the tab's account, and is created only
            // when the item is chosen.
            val dumpUseCase = MkyNotificationJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
            dumpUseCase.dump(notification.id)
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }
}
