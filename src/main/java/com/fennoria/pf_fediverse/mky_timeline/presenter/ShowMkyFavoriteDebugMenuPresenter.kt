/*
 * Builds a debug dialog for one favorite entry. One action dumps the entry as JSON, and the other
 * removes the entry from the timeline's list, its loaded-id set and the tab database. After the
 * removal the list is refreshed and the main HTTP client's cache is cleared.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.common.R
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.asMainOkHttpClientProvider
import misskey4j.api.response.i.IFavoritesResponse

class ShowMkyFavoriteDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger
    /**
     * Does nothing unless there is an activity and the fragment is a LegacyTimelineFragment, whose
     * view model holds the list.
     */
    private fun deleteDataRecordForDebug(data: IFavoritesResponse) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        val fragment = f
        if (!(fragment is LegacyTimelineFragment)) return

        // 1行データ削除
        fragment.viewModel.mStatusList
            .firstOrNull { it.id == data.id }
            ?.let { dd ->  // ListData
                fragment.viewModel.mStatusList.remove(dd) // 1行削除
                // Keeps the loaded-id set in step with the list after the row is removed.
                fragment.viewModel.mLoadedIdSet.remove(data.id)

                // DB削除
                dd.recordId.takeIf { it != -1L }?.let {
                    fennoRiaActivity.tabDataStore.deleteTabRecord(it)
                }
                logger.d("deleteDataRecordForDebug: deleted")
            }

        // リスト再表示
        fragment.viewModel.notifyListDataChanged()

        // Clears every cached HTTP response of the main OkHttp client. This step is skipped when
        // that client has no cache configured.
        fragment.requireContext().asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()
    }

    fun showDebugMenu(data: IFavoritesResponse) {
        val activity = f.activity ?: return

        // show dialog
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")
        builder.addMenu("JSONダンプ(DBロード)") {
            MkyFavoriteJsonDumpForDebugUseCase(
                f, f.tabAccountIdWIN
            ).dump(data.id, false)
        }
        builder.addMenu("物理レコード削除") {
            deleteDataRecordForDebug(data)
        }
        builder.setPositiveButton(R.string.common_ok)
        builder.create().show()
    }
}
