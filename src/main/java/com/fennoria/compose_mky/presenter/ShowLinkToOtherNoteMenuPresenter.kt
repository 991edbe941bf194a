/*
 * Lets the user pick one of their own recent Misskey notes and link it as the note the draft
 * replies to. showTootSelectMenu finds the account whose screen name matches the activity's, then
 * fetches up to 30 of its notes on the network context behind a progress dialog. It then passes
 * them to showNoteSelectMenu, which wraps each in MkyNoteListData for the selection dialog. The
 * chosen note goes to linkToNote, which records its id in the activity's reply data, caches it and
 * refreshes the reply list.
 */
package com.fennoria.compose_mky.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.compose.presenter.ShowLinkToOtherStatusMenuDelegate
import com.fennoria.compose_mky.NoteComposeActivity
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.api.request.notes.UsersNotesRequest
import misskey4j.entity.Note
import java.util.LinkedList

class ShowLinkToOtherNoteMenuPresenter(private val activity: NoteComposeActivity) {
    private val logger: MyLogger by lazy { activity.logger }

    internal fun showNoteSelectMenu(notes: Array<out Note>) {
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        alertDialogBuilder.setTitle(SSUtil.replaceToMisskeyStyle(activity, R.string.select_tweet_to_link_to))

        val noteListData = notes.map {
            MkyNoteListData(it)
        }
        // The callback casts the selection; anything that is not MkyNoteListData becomes null,
        // which linkToNote ignores.
        ShowLinkToOtherStatusMenuDelegate(logger)
            .showStatusSelectMenu(activity, alertDialogBuilder, LinkedList(noteListData)) { selectedStatusListData ->
                linkToNote((selectedStatusListData as? MkyNoteListData)?.note)
            }
    }

    fun showTootSelectMenu() {
        activity.lifecycleScope.launch {
            try {
                MyLog.dd("ロード開始")
                val notesResponse =
                    CoroutineUtil.progressDialog(activity, "Loading...") {
                        CoroutineUtil.withNetworkContext {
                            val accounts = activity.accountRepository.getAccounts()
                            // With no stored account matching mScreenNameWIN this throws, and the
                            // catch below turns it into the common error toast or dialog.
                            val account = accounts.find { it.screenNameWIN == activity.mScreenNameWIN }
                                ?: throw IllegalStateException("invalid screen name [${activity.mScreenNameWIN}]")
                            val misskey = Misskey4jUtil.getMisskeyInstance(account.accountIdWIN, logger)
                            val request = UsersNotesRequest.builder()
                                .userId(account.accountIdWIN.accountId.rawValue)
                                .limit(30L)
                                .build()
                            misskey.notes().users(request)
                        }
                    }.get()
                // An empty result is treated as a failure: a toast is shown and no menu opens.
                if (notesResponse.isEmpty()) {
                    Toast.makeText(activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                MyLog.dd("ロード完了 [${notesResponse.size}]")

                showNoteSelectMenu(notesResponse)
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(activity, e)
            }
        }
    }

    private fun linkToNote(note: Note?) {
        note ?: return

        // 記録
        activity.mReplyData.inReplyToStatusId = note.id
        // Caches the full note under the same id just recorded as the reply target.
        FediverseDBCache.sMkyNoteCache.put(note.id, note)

        // UIに反映
        activity.lifecycleScope.launch {
            // Runs on the activity's lifecycleScope, so the refresh is cancelled if the activity
            // is destroyed.
            activity.setupReplyStatusList()
        }
    }
}
