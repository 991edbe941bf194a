/*
 * Lets the user add a Misskey note to a clip or remove it from one, on behalf of a timeline
 * fragment. Adding goes through chooseClip, which loads the clip list (cached file first, network
 * otherwise), shows a picker sorted by creation time or offers to create a clip, then hands the
 * chosen id to startAddNoteToClip. Removing runs the remove use case and, when the acting account
 * is the tab's account, deletes the note's row from that clip tab's stored data. Both paths refuse
 * to start while the pager reports a running job, and both refresh the list and unread count
 * afterwards.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.renotedNoteOrNote
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyAddNoteToClipActionUseCase
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyRemoveNoteFromClipActionUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.repository.MkyClipsRepository
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Clip
import misskey4j.entity.Note

class MkyClipPresenter(private val f: TimelineFragment) {
    val logger: MyLogger by lazy { f.logger }
    /**
     * Captured once at construction through requireContext, which throws if the fragment is not
     * attached, so the presenter must be created while the fragment is attached.
     */
    val context: Context = f.requireContext()

    private fun chooseClip(onClipSelected: (clipId:String)->Unit) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            // Sorted oldest first by createdAt; a null list means loadClipsAsync failed and has
            // already reported the error.
            val clipsSorted = loadClipsAsync()?.sortedBy { it.createdAt }
            logger.dd("clips: ${clipsSorted?.size}")
            if (clipsSorted == null) {
                logger.ee("clips is null")
                Toast.makeText(context, "cannot get clips", Toast.LENGTH_SHORT).show()
            } else {
                val builder = createIconAlertDialogBuilderFromIconProvider(context)
                // An empty list still opens the dialog, so the create button below stays reachable
                // for a first clip.
                if (clipsSorted.isEmpty()) {
                    builder.setTitle(R.string.no_clips)
                } else {
                    builder.setTitle(R.string.choose_clip)
                    clipsSorted.forEach { clip ->
                        builder.addMenu(clip.name, TPIcons.clipIcon) {
                            onClipSelected(clip.id)
                        }
                    }
                }
                // A newly created clip's id goes to the same callback, so creating a clip ends in
                // the same add as picking an existing one.
                builder.setPositiveButton(R.string.menu_create_clip) {
                    createClipAndAddNoteToClip(onClipSelected)
                }
                builder.setNegativeButton(R.string.common_cancel)
                FragmentUtil.createDialogAndShowDialogWithUserIcon(
                    builder,
                    f.pagerFragmentViewModel.tabAccountScreenNameWIN,
                    ServiceType.Misskey,
                    f
                )
            }
        }
    }

    /**
     * クリップを新規作成してからそこにノートを追加する
     */
    private fun createClipAndAddNoteToClip(onClipSelected: (clipId: String) -> Unit) {
        // A null id means the user cancelled the create dialog, so nothing is added.
        f.mainUseCaseProvider.showCreateClipDialog(f, f.tabAccountIdWIN) { clipId ->
            if (clipId == null) {
                logger.dd("クリップ作成のキャンセル")
            } else {
                logger.dd("クリップ作成完了: $clipId")
                onClipSelected(clipId)
            }
        }
    }

    // キャッシュファイルを読み込み
    // キャッシュファイルがなければ同期的に取得
    private suspend fun loadClipsAsync(): List<Clip>? {
        // Only when loadFromFile returns null is the network fetched behind a progress dialog. Any
        // exception is logged and shown to the user, then turned into null.
        return try {
            val repository = MkyClipsRepository(f.tabAccountIdWIN, logger)
            repository.loadFromFile() ?:
                    CoroutineUtil.progressDialog(context, "Loading...") {
                        logger.dd("load start")
                        repository.loadAsync(false)
                    }
        } catch (e: Exception) {
            logger.w(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            null
        }
    }


    /**
     * DB から削除
     */
    private fun removeFromClipTab(noteId: String, clipId: String) {
        // Observers receive the pair as (clipId, noteId) before the stored row is deleted.
        f.mainActivityViewModel.clipDataRemoved.call(Pair(clipId, noteId))
        val statusIdAttr = RowType.MKY_NOTE
        val accountIdWIN = f.tabAccountIdWIN
        // The key is built from a clip pane carrying this clipId, so only that clip's tab data is
        // touched. The !! throws if no tab key results.
        val tabPaneKey = PaneInfoImpl(PaneType.MKY_CLIP).also { paneInfo ->
            paneInfo.getParam().clipId = clipId
        }.getTabKey()!!
        f.tabDataStore.deleteStatusRecord(
            accountIdWIN,
            tabPaneKey,
            noteId,
            statusIdAttr
        )
        f.logger.dd("removed note [$noteId] in db of clip [$clipId]")
    }

    private fun startAddNoteToClip(note: Note, clipId: String) {
        // Only one job may run at a time; a second request just shows a toast.
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val win = f.tabAccountIdWIN
            try {
                val result = MkyAddNoteToClipActionUseCase(
                    f,
                    note,
                    clipId,
                    win
                ).startAsync()

                // Any result other than Added ends silently, with no message and no list refresh.
                if (result.type != MkyAddNoteToClipActionUseCase.ResultType.Added) return@launch

                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    win,
                    R.string.added_note_to_clip_message
                )
                f.viewModel.notifyListDataChanged()
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (t: Throwable) {
                // The error is shown only if the fragment is still alive when the use case fails.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, t)
            }
        }
    }

    private fun startRemoveNoteFromClip(note: Note, account: TPAccount?, clipId: String) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            // With a null account, as passed by removeNoteFromClip, the tab's account performs the
            // removal.
            val win = account?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                MkyRemoveNoteFromClipActionUseCase(
                    f,
                    note,
                    clipId,
                    win
                ).startAsync()
            } catch (t: Throwable) {
                // On failure, no success message is shown, no stored data is deleted and no
                // refresh happens.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, t)
                return@launch
            }
            f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                win,
                R.string.removed_note_from_clip_message
            )

            if (win == f.tabAccountIdWIN) {
                // 当該ユーザーのTLを表示している場合のみDBを更新
                val noteId = note.id
                removeFromClipTab(noteId, clipId)
            } else {
                logger.dd("別アカウントでの操作なので取得し直さない")
            }
            // The list refresh and unread update run in both branches.
            f.viewModel.notifyListDataChanged()
            f.mainActivityViewModel.unreadCountUpdated.call()
        }

    }
    // -------------------------------------------------------------------------------------------
    // public methods


    fun addNoteToClip(status: Note) {
        chooseClip { clipId ->
            startAddNoteToClip(status, clipId)
        }
    }

    fun removeNoteFromClip(note: Note, clipId: String) {
        // The note is passed as renotedNoteOrNote with no account, so win equals tabAccountIdWIN
        // and the clip tab's stored row is always deleted on success.
        startRemoveNoteFromClip(note.renotedNoteOrNote, null, clipId)
    }


}
