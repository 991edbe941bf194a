/*
 * Builds a debug dialog for a Misskey favorite with two actions. One dumps the favorite's JSON as
 * loaded from the database. The other removes the matching item from the timeline's list, its
 * loaded-id set and the tab database, then refreshes the list and clears the HTTP cache.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.asMainOkHttpClientProvider
import misskey4j.api.response.i.IFavoritesResponse

internal class ShowMkyFavoriteDebugMenuPresenter(
    private val f: PagerFragmentImpl,
) {
    private val logger = f.logger

    /**
     * Returns silently unless the activity is attached and the fragment is a TimelineFragment.
     */
    private fun deleteDataRecordForDebug(response: IFavoritesResponse) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val fragment = f as? TimelineFragment ?: return
        val data = fragment.viewModel.mStatusList.firstOrNull {
            it.id == response.id
        }
        if (data != null) {
            fragment.viewModel.mStatusList.remove(data)
            // Removing the id means it no longer counts as loaded.
            fragment.viewModel.mLoadedIdSet.remove(response.id)
            val recordId = data.recordId
            // A record id of -1 is skipped, so only items with a stored row are deleted from the
            // tab data store.
            if (recordId != -1L) {
                fennoRiaActivity.tabDataStore.deleteTabRecord(recordId)
            }
            logger.d("deleteDataRecordForDebug: deleted")
        }

        // キャッシュクリア
        fragment.viewModel.notifyListDataChanged()
        val context = f.requireContext()
        val cache = context.asMainOkHttpClientProvider().provideOkHttpClient.cache
        // This clears every cached response of the shared client, not just this favorite's, and
        // does nothing when the client has no cache.
        cache?.evictAll()
    }

    fun showDebugMenu(data: IFavoritesResponse) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("Debug")

        // JSONダンプ
        builder.addMenu("JSONダンプ(DBロード)") {
            MkyFavoriteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN).dump(data.id, false)
        }

        // 物理レコード削除とキャッシュクリア
        builder.addMenu("物理レコード削除") {
            deleteDataRecordForDebug(data)
        }

        // OK
        builder.setPositiveButton(R.string.common_ok)
        val dialog = builder.create()
        dialog.show()
    }
}
