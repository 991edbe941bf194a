/*
 * Removes from the timeline every Misskey note by a given user, or that renotes one of their
 * notes. It then deletes the matching tab records from the DB. The predicate passed to
 * removeListData both decides removal and records each removed item's recordId. The LinkedHashSet
 * keeps these ids unique and in list order for the DB delete.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLog
import misskey4j.entity.User

internal class MkyRemoveUserNotesPresenter(
    private val f: LegacyTimelineFragment
) {
    fun remove(user: User) {
        // 表示情報を調べて削除対象のノートを列挙する
        val targetUserRecordIds: LinkedHashSet<Long> = LinkedHashSet()
        f.viewModel.statusListOperator.removeListData { listData ->

            if (listData.type != ListData.Type.MKY_NOTE) return@removeListData false

            val note = listData.castAs(MkyNoteListData::class.java).note ?: return@removeListData false

            // Matches on the outer note's author or on the author of getRenotedNoteOrNote(). For
            // example, another user's renote of this user's note is removed too.
            if (note.user?.id == user.id || note.getRenotedNoteOrNote().user?.id == user.id) {
                MyLog.ii("remove id=${note.id} [${note.text}]")
                targetUserRecordIds.add(listData.recordId)
                return@removeListData true
            }
            false
        }

        MyLog.ii("削除ツイート: ${targetUserRecordIds.size}")

        // DBから関連消去する
        if (targetUserRecordIds.isNotEmpty()) {
            f.tabDataStore.deleteTabRecordsAsync(
                f.viewModel.viewModelScope,
                *targetUserRecordIds.toLongArray()
            )
        }

        MyLog.dd("done")
    }
}
