/*
 * Finds the copy of a Misskey note as another account's server knows it. The note's URI is sent to
 * that server's ActivityPub show endpoint. The request runs on the IO dispatcher while a progress
 * dialog is shown on the given context. A MisskeyException is reported to the user and turned into
 * null. When no note is found, findNoteForAccount also tells the chosen account through the
 * activity's snackbar or toast.
 */
package com.fennoria.core.presenter

import android.content.Context
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.ApShowRequest
import misskey4j.entity.Note

class MkyNoteLookupDelegate(
    private val logger: MyLogger,
    private val context: Context,
) {

    /**
     * The active account's instance name is used only to derive the note's URI; the lookup itself
     * runs on newMky.
     */
    suspend fun findNoteOnOtherInstance(noteActual: Note, activeMky: AccountIdWIN, newMky: AccountIdWIN): Note? {
        return findNoteOnOtherInstance(noteActual.actualUri(activeMky.instanceName), newMky)
    }

    /**
     * The note as the chosen account's server has it: [note] itself when that account is on the
     * tab's instance, else the one found there by its URI. When none is found, that account is
     * told through [fennoRiaActivity] and null comes back.
     */
    suspend fun findNoteForAccount(
        note: Note,
        tabAccountIdWIN: AccountIdWIN,
        account: TPAccount,
        fennoRiaActivity: FennoRiaInterface?
    ): Note? {
        // Only instance names are compared, so any account on the tab's server gets the same note
        // back with no network call.
        val targetNote = if (tabAccountIdWIN.instanceName == account.instanceName) {
            note
        } else {
            findNoteOnOtherInstance(note, tabAccountIdWIN, account.accountIdWIN)
        }
        if (targetNote == null) {
            val message = context.getString(R.string.note_not_found_on_server, account.instanceName)
            fennoRiaActivity?.showSnackbarOrToast(account.accountIdWIN, message)
        }
        return targetNote
    }

    /**
     * Other exception types are not caught here and propagate out of the progress dialog block to
     * the caller.
     */
    suspend fun findNoteOnOtherInstance(
        uri: String,
        newAccountIdWIN: AccountIdWIN
    ): Note? {
        logger.dd("start: url[$uri]")

        // プログレスダイアログを表示する
        return CoroutineUtil.progressDialog(context, "Loading...", true) {
            try {
                // The Misskey client is created and called off the main thread; only the resulting
                // note returns to the caller's context.
                val newNote = withContext(Dispatchers.IO) {
                    val newMky = Misskey4jUtil.getMisskeyInstance(newAccountIdWIN, logger)
                    val ap = newMky.ap()
                    // The response's note may be null, and a null note is returned as is, with no
                    // error message.
                    ap.show(ApShowRequest.builder().uri(uri).build()).get().note
                }
                logger.dd("new id[${newNote?.id}]")
                return@progressDialog newNote
            } catch (e: MisskeyException) {
                logger.ee("catch")
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
                null
            }
        }
    }
}
