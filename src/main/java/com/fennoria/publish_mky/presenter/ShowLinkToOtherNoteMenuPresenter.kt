/*
 * Lets the user of NoteComposeActivity pick one of their own recent notes and make it the note
 * being replied to. showTootSelectMenu finds the account matching the activity's screen name and
 * fetches up to 30 of its notes over the network behind a progress dialog. It hands them to
 * showNoteSelectMenu, which wraps each note as list data in a selection dialog. The chosen note
 * goes to linkToNote, which stores its id in the activity's reply data, caches the note and
 * rebuilds the reply list.
 */
package com.fennoria.publish_mky.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_common.presenter.ShowLinkToOtherStatusMenuDialogFragment
import com.fennoria.publish_mky.NoteComposeActivity
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.api.request.notes.UsersNotesRequest
import misskey4j.entity.Note

class ShowLinkToOtherNoteMenuPresenter(val activity: NoteComposeActivity) {
    internal val logger: MyLogger by lazy { activity.logger }

    private fun linkToNote(selectedNote: Note?) {
        // A null selection leaves the reply data untouched.
        selectedNote?:return

        activity.mReplyData.inReplyToStatusId = selectedNote.id
        // The note is cached under its id before the reply list is rebuilt in the coroutine below.
        FediverseDBCache.sMkyNoteCache.put(selectedNote.id, selectedNote)
        activity.lifecycleScope.launch {
            activity.setupReplyStatusList()
        }
    }

    internal fun showNoteSelectMenu(fetchedNotes: Array<out Note>) {
        val fetchedNoteListData = fetchedNotes.map { MkyNoteListData(it) }

        ShowLinkToOtherStatusMenuDialogFragment.newInstance(
            title = SSUtil.replaceToMisskeyStyle(activity, R.string.select_tweet_to_link_to),
            statusList = LinkedList<ListData>(fetchedNoteListData)
        ) { listData ->
            val mkyNoteListData = listData as? MkyNoteListData
            // An item that is not MkyNoteListData becomes null here, which linkToNote ignores.
            linkToNote(mkyNoteListData?.note)
        }.show(activity.supportFragmentManager, "ShowLinkToOtherStatusMenuDialogFragment")
    }

    fun showTootSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                // Fetch latest Toots
                MyLog.dd("ロード開始")

                // This is lateinit because it is assigned inside the network lambda.
                lateinit var account: TPAccount
                val fetchedNotes = CoroutineUtil.progressDialog(activity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        // An account list with no matching screen name throws
                        // IllegalStateException here.
                        account =
                            activity.accountRepository.accounts.firstOrNull { it.screenNameWIN == activity.mScreenNameWIN }
                                ?: throw IllegalStateException("invalid screen name [${activity.mScreenNameWIN}]")

                        // The account id both selects the client instance and is sent as the
                        // userId, so only this account's own notes are requested.
                        Misskey4jUtil.getMisskeyInstance(account.accountIdWIN, logger).notes().users(
                            UsersNotesRequest.builder()
                                .userId(account.accountIdWIN.accountId.rawValue)
                                .limit(30L)
                                .build()
                        )
                    }
                }.get()

                // Check error
                if (fetchedNotes.isEmpty()) {
                    // An empty result, such as an account with no notes, is reported as a failure,
                    // and no dialog is shown.
                    Toast.makeText(
                        activity,
                        R.string.common_failed_message,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@launch
                }
                MyLog.dd("ロード完了 [" + fetchedNotes.size + "]")

                showNoteSelectMenu(fetchedNotes)
            } catch (e: Throwable) {
                // Any Throwable raised in this launch block is shown to the user here.
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }
        }
    }
}
