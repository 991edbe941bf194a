/*
 * Pins or unpins a note for the tab's account from a timeline fragment. Both actions refuse to
 * start while the pager's current job is running. Otherwise each runs MkyPinActionUseCase in the
 * fragment's coroutine and shows a message. It then drops the updated user's cached data, signals
 * that pinned notes changed and schedules a delayed reload of the note. Any failure goes to
 * FragmentCoroutineUtil, and the unread count signal fires either way.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyPinActionUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note

class MkyPinPresenter(private val fragment: TimelineFragment) {

    val logger: MyLogger by lazy { fragment.logger }

    fun pinNote(note: Note) {
        // Only a toast is shown here; no coroutine starts and the note is left as it was.
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(fragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        fragment.coroutineTarget.launch {
            // Read once so the use case, the message and the cache clearing all work with the same
            // account.
            val win = fragment.tabAccountIdWIN
            try {
                val mpauc = MkyPinActionUseCase(fragment, note, win)
                // true selects pinning; unpinNote passes false to the same use case.
                val result = mpauc.startAsync(true)
                fragment.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.pinned_note)
                // Reached only if startAsync returned without throwing, so a failed pin leaves the
                // caches untouched.
                clearCache(result, win)
                fragment.mainActivityViewModel.pinnedNoteUpdated.call()
                MkyFragmentReloadNotePresenter(fragment).startReloadNoteAfterDelaying(note.id, fragment.tabAccountIdWIN)
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(fragment, e)
            }
            // Outside the try, so this runs after success and after a caught failure alike.
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun unpinNote(note: Note) {
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(fragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        fragment.coroutineTarget.launch {
            val win = fragment.tabAccountIdWIN
            try {
                val mpauc = MkyPinActionUseCase(fragment, note, win)
                val result = mpauc.startAsync(false)
                fragment.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.unpinned_note)
                clearCache(result, win)
                fragment.mainActivityViewModel.pinnedNoteUpdated.call()
                MkyFragmentReloadNotePresenter(fragment).startReloadNoteAfterDelaying(note.id, fragment.tabAccountIdWIN)
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(fragment, e)
            }
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    // PIN状態変更に伴い、キャッシュをクリア
    private fun clearCache(result: MkyPinActionUseCase.Result, win: AccountIdWIN) {
        // When the result carries no updated user, or that user has no id, nothing is cleared.
        result.updatedUser?.let {
            it.id?.let { userId ->
                logger.dd("clear cache for user[$userId]")
                // The in-memory entry is removed first, and then the stored data for the same user
                // id is deleted.
                DBCache.sMkyUserCacheByUserId.remove(userId)

                // ストレージキャッシュもクリア
                val repository = MkyUserRepository(logger, win)
                val userDataStore = repository.getDataStore(userId)
                userDataStore.delete()
            }
        }
    }
}
