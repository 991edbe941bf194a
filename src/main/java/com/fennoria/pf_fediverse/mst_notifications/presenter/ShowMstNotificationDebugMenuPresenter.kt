/*
 * Shows a small debug dialog for one notification, with a single item that fetches it again
 * through the API and dumps its JSON using the tab's account. A detached fragment shows nothing.
 */
package com.fennoria.pf_fediverse.mst_notifications.presenter

import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_core.PagerFragmentImpl
import mastodon4j.api.entity.Notification

class ShowMstNotificationDebugMenuPresenter(
    private val fragment: PagerFragmentImpl,
) {

    fun showDebugMenu(notification: Notification) {
        val activity = fragment.activity ?: return

        val dialog = activity.createIconAlertDialogBuilderFromIconProvider()
        dialog.setTitle("Debug")
        // dump only launches its coroutine and returns, so this item does not wait for the fetch.
        dialog.addMenu("JSONダンプ(APIで再取得)") {
            MstNotificationJsonDumpForDebugUseCase(fragment, fragment.tabAccountIdWIN).dump(notification.id)
        }
        dialog.setPositiveButton(R.string.common_ok)
        val alertDialog = dialog.create()

        alertDialog.show()
    }
}
