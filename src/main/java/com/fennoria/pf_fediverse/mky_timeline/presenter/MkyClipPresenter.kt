/*
 * Adds a Misskey note to a clip, or removes one from a clip, for a legacy timeline fragment.
 * Adding first loads the tab account's clips, from a saved file if there is one and otherwise from
 * the network behind a progress dialog. It lists them in a picker dialog, oldest first, with a
 * button to create a new clip. The chosen or newly created clip id then starts the add use case.
 * Removing runs the remove use case; when the tab's own account does it, the note is also deleted
 * from the clip tab's stored rows and the main tab is told. Both jobs return early when
 * showToastIfCurrentJobRunning reports a running job, and send failures to the pager view model's
 * exception handler.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.repository.MkyClipsRepository
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_fediverse.mky_clip_edit_dialog.MkyClipEditDialogFragment
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyAddNoteToClipActionUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRemoveNoteFromClipActionUseCase
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Clip
import misskey4j.entity.Note

class MkyClipPresenter(
    private val f: LegacyTimelineFragment
) {
    /**
     * Read from the fragment on first use, not at construction.
     */
    val logger: MyLogger by lazy {
        f.logger
    }
    /**
     * requireContext throws when the fragment is detached, so the presenter must be built while
     * the fragment is attached.
     */
    val context: Context = f.requireContext()
    private fun chooseClip(onClipSelected: (String) -> Unit) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            // Sorted ascending by createdAt, so the oldest clip is listed first; a null result
            // stays null.
            val clips = loadClipsAsync()?.sortedBy { it.createdAt }
            logger.dd { "clips: ${clips?.size}" }
            // Null means loadClipsAsync caught an exception and already reported it; the toast is
            // also shown and no dialog opens.
            if (clips == null) {
                logger.ee("clips is null")
                Toast.makeText(context, "cannot get clips", Toast.LENGTH_SHORT).show()
                return@launch
            }

            createIconAlertDialogBuilderFromIconProvider(context).apply {
                // An empty list gets the no_clips title and no menu items, but the create button
                // below is still offered.
                val title = if (clips.isEmpty()) {
                    f.getString(R.string.no_clips)
                } else {
                    clips.forEach { clip ->
                        addMenu(
                            MenuIcon(TPIcons.clipIcon),
                            clip.name
                        ) {
                            // Each menu entry hands its own clip id to the same callback that the
                            // create path uses.
                            onClipSelected(clip.id)
                        }
                    }
                    f.getString(R.string.choose_clip)
                }
                setPositiveButton(R.string.menu_create_clip) {
                    createClipAndAddNoteToClip(onClipSelected)
                }
                setNegativeButton(com.fennoria.common.R.string.common_cancel)
                FragmentUtil.createDialogWithAccountColorAndIcon(
                    this,
                    title,
                    f.pagerFragmentViewModel.tabAccountScreenNameWIN,
                    ServiceType.Misskey,
                    f
                )
            }
        }
    }

    private fun createClipAndAddNoteToClip(onClipSelected: (String) -> Unit) {
        // A null clipId from the edit dialog only logs and does not call onClipSelected, so
        // nothing is added.
        MkyClipEditDialogFragment.show(f, f.tabAccountIdWIN, null, { clipId ->
            if (clipId == null) {
                logger.dd { "クリップ作成のキャンセル" }
            } else {
                logger.dd { "クリップ作成完了: $clipId" }
                onClipSelected(clipId)
            }
        })
    }

    private suspend fun loadClipsAsync(): List<Clip>? {
        return try {
            MkyClipsRepository(f.tabAccountIdWIN, logger).run {
                // The file copy wins when non-null; only when it is null does loadAsync run under
                // the "Loading..." progress dialog.
                loadFromFile() ?: f.pagerFragmentViewModel.progressDialog("Loading...") {
                    this@MkyClipPresenter.logger.dd { "load start" }
                    loadAsync(false)
                }
            }
        } catch (e: Exception) {
            // Any exception from either load path is reported here and turned into null for
            // chooseClip.
            f.pagerFragmentViewModel.handleException(e)
            null
        }
    }

    private fun removeFromClipTab(statusId: String, clipId: String) {
        // remove from main tab
        f.mainActivityViewModel.clipDataRemoved.call(Pair(clipId, statusId))

        // remove from cache
        val accountIdWIN = f.tabAccountIdWIN
        // clip id
        val paneInfo = PaneInfoImpl(PaneType.MKY_CLIP).apply {
            param.clipId = clipId
        }
        f.tabDataStore.deleteStatusRecord(
            accountIdWIN,
            paneInfo.tabKey!!,
            statusId,
            RowType.MKY_NOTE
        )
        f.logger.dd { "removed note [$statusId] in db of clip [$clipId]" }
    }

    private fun startAddNoteToClip(note: Note, clipId: String) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            val accountIdWin = f.tabAccountIdWIN
            try {
                val result = MkyAddNoteToClipActionUseCase(
                    f, note,
                    clipId,
                    accountIdWin
                ).startAsync()
                // Only the Added result shows the message and refreshes the list and unread count;
                // any other result type ends silently.
                if (result.type == MkyAddNoteToClipActionUseCase.ResultType.Added) {
                    // show Snackbar or Toast
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdWin,
                        R.string.added_note_to_clip_message
                    )
                    f.viewModel.notifyListDataChanged()
                    f.mainActivityViewModel.unreadCountUpdated.call()
                }
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }

    private fun startRemoveNoteFromClip(note: Note, account: TPAccount?, clipId: String) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            // A null account, as passed by removeNoteFromClip, falls back to the tab's account.
            val accountIdWin = account?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                MkyRemoveNoteFromClipActionUseCase(
                    f, note,
                    clipId,
                    accountIdWin
                ).startAsync()
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
                // Returning here skips the success message, the cache removal and the refresh
                // after a failure.
                return@launch
            }

            // show Snackbar or Toast
            f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                accountIdWin,
                R.string.removed_note_from_clip_message
            )

            // Stored rows are only removed when the tab's own account did the removal, since the
            // tab's data belongs to that account.
            if (accountIdWin == f.tabAccountIdWIN) {
                // remove from cache tab and main tab
                removeFromClipTab(note.id, clipId)
            } else {
                // 別アカウントでの操作なので取得し直さない
                logger.dd { "別アカウントでの操作なので取得し直さない" }
            }

            f.viewModel.notifyListDataChanged()
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun addNoteToClip(status: Note) {
        // The clip picked in chooseClip, or newly created there, starts the add job for this note.
        chooseClip { clipId -> startAddNoteToClip(status, clipId) }
    }

    fun removeNoteFromClip(note: Note, clipId: String) {
        // The note returned by getRenotedNoteOrNote is removed, and passing no account makes the
        // tab's account do it.
        startRemoveNoteFromClip(note.getRenotedNoteOrNote(), null, clipId)
    }
}
