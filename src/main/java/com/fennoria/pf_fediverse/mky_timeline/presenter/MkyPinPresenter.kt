/*
 * Pins or unpins a Misskey note for the tab's account and then refreshes state that depends on it.
 * Both entry points do nothing while another job is running. Otherwise they launch a coroutine and
 * call MkyPinActionUseCase with true to pin or false to unpin. After that they show a confirmation
 * and clear the cached user the use case returns. They then signal pinnedNoteUpdated and schedule
 * a delayed reload of the note. Failures go to handleException. unreadCountUpdated fires after
 * both success and failure.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.core_fediverse.repository.MkyUserRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyPinActionUseCase
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note

class MkyPinPresenter(
    private val f: LegacyTimelineFragment
) {
    val logger: MyLogger by lazy {f.logger}

    /**
     * Removes the user from both the in-memory map and the DB store, so later reads do not return
     * the copy from before the change. If the result has no user or the user has no id, nothing is
     * cleared.
     */
    private fun clearCache(result: MkyPinActionUseCase.Result, win: AccountIdWIN) {
        val updatedUser = result.updatedUser
        updatedUser?.id?.let { userId ->
            logger.dd { "clear cache for user[${userId}]" }
            // メモリキャッシュクリア
            FediverseDBCache.sMkyUserCacheByUserId.remove(userId)
            // DBキャッシュクリア
            MkyUserRepository(logger, win).getDataStore(userId).delete()
        }
    }


    fun pinNote(note: Note) {
        // 他の処理実行中はこの処理は動かない
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        // 非同期処理でAPIを呼び出す
        f.coroutineTarget.launch {

            // The account is read once so that the API call, the message and the cache clear all
            // use the same account; the reload below reads f.tabAccountIdWIN again.
            val win = f.tabAccountIdWIN

            try {
                // APIの呼び出し
                val result = MkyPinActionUseCase(f, note, win).startAsync(true)

                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.pinned_note)

                // ユーザー情報のキャッシュクリア
                clearCache(result, win)

                // ピン留めしたノートの更新通知
                f.mainActivityViewModel.pinnedNoteUpdated.call()

                // 今のノートのリロード予約
                MkyFragmentReloadNotePresenter(f).apply {
                    startReloadNoteAfterDelaying(note.id, f.tabAccountIdWIN)
                }

            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }

            // This sits outside try/catch, so it runs whether the pin succeeded or failed.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Same flow as pinNote; only the false flag and the unpinned_note message differ.
     */
    fun unpinNote(note: Note) {
        // 他の処理実行中はこの処理は動かない
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        // 非同期処理でAPIを呼び出す
        f.coroutineTarget.launch {

            val win = f.tabAccountIdWIN

            try {
                // APIの呼び出し
                val result = MkyPinActionUseCase(f, note, win).startAsync(false)

                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(win, R.string.unpinned_note)

                // ユーザー情報のキャッシュクリア
                clearCache(result, win)

                // ピン留めしたノートの更新通知
                f.mainActivityViewModel.pinnedNoteUpdated.call()

                // 今のノートのリロード予約
                MkyFragmentReloadNotePresenter(f).apply {
                    startReloadNoteAfterDelaying(note.id, f.tabAccountIdWIN)
                }

            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
            }

            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
