/*
 * Shows a debug dialog for a Misskey user with two entries that dump that user's JSON, one from
 * the file cache and one fetched again through the API. Nothing is shown when the fragment has no
 * activity.
 */
package com.fennoria.pf_mky_profile_fragment.presenter

import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_profile_fragment.usecase.MkyUserJsonDumpForDebugUseCase
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import misskey4j.entity.User

class ShowMkyProfileDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    fun showDebugMenu(user: User) {
        val activity = f.activity ?: return
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setTitle("Debug")
            // Each entry builds its use case only when tapped, reading the tab account ID at that
            // moment.
            addMenu("JSONダンプ(ファイルキャッシュ)") {
                val useCase = MkyUserJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                useCase.dump(user.id, false)
            }
            addMenu("JSONダンプ(APIで再取得)") {
                val useCase = MkyUserJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
                // True selects the API refetch, matching the entry label.
                useCase.dump(user.id, true)
            }
            setPositiveButton(R.string.common_ok)
        }.create().show()
    }
}
