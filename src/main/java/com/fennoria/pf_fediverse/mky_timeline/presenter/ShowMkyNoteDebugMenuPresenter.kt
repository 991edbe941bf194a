/*
 * Shows a debug dialog for a Misskey note with three entries. Two dump the note's JSON and differ
 * only in the reload flag. The third removes the note from the legacy timeline's in-memory list,
 * from its loaded-id set and from the tab database, then refreshes the list and clears the HTTP
 * cache.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.common.R as CommonR
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.asMainOkHttpClientProvider
import misskey4j.entity.Note

class ShowMkyNoteDebugMenuPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    private fun deleteDataRecordForDebug(data: Note) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        val pagerFragment = f
        // Only a legacy timeline holds the list and id set edited here, so for any other fragment
        // the call does nothing.
        if (pagerFragment !is LegacyTimelineFragment) {
            return
        }

        // メモリ上から削除
        val statusList = pagerFragment.viewModel.mStatusList
        // Only the first entry with a matching id is removed; if none matches, the list is still
        // notified and the cache is still evicted.
        statusList.firstOrNull { it.id == data.id }
            ?.let { listData ->
                statusList.remove(listData)
                // Removing the id from the loaded set means the note no longer counts as loaded.
                pagerFragment.viewModel.mLoadedIdSet.remove(data.id)
                // DBからも削除
                val recordId = listData.recordId
                // A record id of -1 means the entry has no database row, so the delete is skipped.
                if (recordId != -1L) {
                    fennoRiaActivity.tabDataStore.deleteTabRecord(recordId)
                }
                logger.d("deleteDataRecordForDebug: deleted")
            }
        pagerFragment.viewModel.notifyListDataChanged()

        // Evicts every entry from the main OkHttp client's cache; the safe call skips this when
        // that client has no cache.
        pagerFragment.requireContext().asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()
    }

    fun showDebugMenu(data: Note) {
        val instance = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(instance)
        builder.setTitle("Debug")

        // JSONダンプ(DBロード)
        builder.addMenu("JSONダンプ(DBロード)") {
            // reload chooses between dumping the stored record and fetching the note again
            // from the API.
            val mnjdfduc = MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
            mnjdfduc.dump(data.id, reload = false)
        }

        // JSONダンプ(API再取得)
        builder.addMenu("JSONダンプ(API再取得)") {
            val mnjdfduc = MkyNoteJsonDumpForDebugUseCase(f, f.tabAccountIdWIN)
            mnjdfduc.dump(data.id, reload = true)
        }

        // 物理レコード削除
        builder.addMenu("物理レコード削除") {
            deleteDataRecordForDebug(data)
        }

        builder.setPositiveButton(CommonR.string.common_ok)
        builder.create().show()
    }
}
