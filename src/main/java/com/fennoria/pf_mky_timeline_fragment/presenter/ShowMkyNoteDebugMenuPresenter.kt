/*
 * Shows a debug dialog for one note with two JSON dump actions and a record deletion. Both dump
 * actions use MkyNoteJsonDumpForDebugUseCase with the tab account, and the boolean passed to dump
 * picks the stored copy or a fresh API fetch. The deletion removes the note from the timeline view
 * model's list and loaded-id set, deletes its stored tab record when one exists, and then
 * refreshes the list.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.asMainOkHttpClientProvider
import misskey4j.entity.Note

class ShowMkyNoteDebugMenuPresenter(private val pagerFragment: PagerFragmentImpl) {
    private val logger = pagerFragment.logger

    private fun deleteDataRecordForDebug(note: Note) {
        val fennoRiaActivity = pagerFragment.fennoRiaActivity ?: return
        // Deletion silently does nothing unless an activity is present and the pager fragment is a
        // TimelineFragment.
        val fragment = pagerFragment as? TimelineFragment ?: return

        // Only the first list entry with the note's id is removed; a duplicate with the same id
        // would stay.
        val data = fragment.viewModel.mStatusList.firstOrNull {
            it.id == note.id
        }
        if (data != null) {
            fragment.viewModel.mStatusList.remove(data)
            // The id is also dropped from mLoadedIdSet, so the set stops marking this note as
            // loaded.
            fragment.viewModel.mLoadedIdSet.remove(note.id)

            val recordId = data.recordId
            // A recordId of -1 marks an entry with no stored row, so only entries that have a row
            // are deleted from tabDataStore.
            if (recordId != -1L) {
                // 物理ステータス削除
                fennoRiaActivity.tabDataStore.deleteTabRecord(recordId)
            }
            logger.d("deleteDataRecordForDebug: deleted")
        }
        // The view model is notified even when no entry matched.
        fragment.viewModel.notifyListDataChanged()

        pagerFragment.requireContext().asMainOkHttpClientProvider().provideOkHttpClient.g()?.apply {
            this.b()
        }
    }

    fun showDebugMenu(data: Note) {
        pagerFragment.activity?.let { activity ->
            val builder = activity.createIconAlertDialogBuilderFromIconProvider()
            builder.setTitle("Debug")
            builder.addMenu("JSONダンプ(DBロード)") {
                val useCase = MkyNoteJsonDumpForDebugUseCase(
                    pagerFragment,
                    pagerFragment.tabAccountIdWIN
                )
                // false reads the dump from the stored data, matching the "DBロード" label; the next
                // item passes true to fetch again through the API.
                useCase.dump(data.id, false)
            }
            builder.addMenu("JSONダンプ(APIで再取得)") {
                val useCase = MkyNoteJsonDumpForDebugUseCase(
                    pagerFragment,
                    pagerFragment.tabAccountIdWIN
                )
                useCase.dump(data.id, true)
            }
            builder.addMenu("物理レコード削除") {
                deleteDataRecordForDebug(data)
            }
            // The OK button adds no action of its own and only closes the dialog.
            builder.setPositiveButton(R.string.common_ok)
            builder.create().show()
        }
    }

}
