/*
 * Shows a debug dialog for a Misskey user with two menu items that dump the user's JSON through
 * MkyUserJsonDumpForDebugUseCase. By their labels, the false flag reads the file cache and the
 * true flag fetches again through the API.
 */
package com.fennoria.pf_fediverse.mky_profile.presenter

import com.fennoria.common.R
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mky_profile.usecase.MkyUserJsonDumpForDebugUseCase
import misskey4j.entity.User

class ShowMkyProfileDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger
    fun showDebugMenu(user: User) {
        // No dialog is shown while the fragment has no activity.
        val activity = f.activity ?: return

        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("Debug")
        builder.addMenu("JSONダンプ(ファイルキャッシュ)") {
            // A new use case is built on each tap, bound to the tab's current account.
            MkyUserJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(user.id, false)
        }
        builder.addMenu("JSONダンプ(APIで再取得)") {
            MkyUserJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(user.id, true)
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }

}
