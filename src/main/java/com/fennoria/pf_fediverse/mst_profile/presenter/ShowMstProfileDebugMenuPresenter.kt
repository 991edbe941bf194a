/*
 * Shows a debug dialog for a Mastodon account with two entries. Both run
 * MstUserJsonDumpForDebugUseCase for the tab's account and the given user id. The first may use
 * the file cache, and the second forces a fresh fetch from the API.
 */
package com.fennoria.pf_fediverse.mst_profile.presenter

import com.fennoria.common.R
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_profile.usecase.MstUserJsonDumpForDebugUseCase
import mastodon4j.api.entity.Account

class ShowMstProfileDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    fun showDebugMenu(user: Account) {
        // The activity is null when the fragment is detached, and then no dialog is built.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")
        builder.addMenu("JSONダンプ(ファイルキャッシュ)") {
            MstUserJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(user.id, ignoreFileCache = false)
        }
        builder.addMenu("JSONダンプ(APIで再取得)") {
            MstUserJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(user.id, ignoreFileCache = true)
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }
}
