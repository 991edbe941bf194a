/*
 * Pins or unpins a Misskey note on the account's profile, using the renoted note's id when the
 * note is a renote. startAsync runs the request inside the fragment's network-loading helper and a
 * withContext block. It picks doPinToot or doUnpinToot by its flag and wraps the returned user in
 * Result. Failures are logged and rethrown to the caller.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import df.d1_2
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.i.IPinRequest
import misskey4j.api.request.i.IUnpinRequest
import misskey4j.entity.Note
import misskey4j.entity.User

class MkyPinActionUseCase(private val f: TimelineFragment, private val note: Note, private val mAccountIdWIN: AccountIdWIN) {
    val logger: MyLogger = f.logger

    data class Result(
        val updatedUser: User?
    )

    /**
     * The request runs through withProfile with a path and a label, and the !! turns a null result
     * into a NullPointerException.
     */
    suspend fun doPinToot(misskey: Misskey): User =
        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/mk/pin", "pinNote") {
            misskey.accounts().pinNote(IPinRequest.builder().noteId(note.getRenotedNoteOrNote().id).build()).get()
        }!!

    suspend fun doUnpinToot(misskey: Misskey): User =
        f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/mk/unpin", "unpinNote") {
            misskey.accounts().unpinNote(IUnpinRequest.builder().noteId(note.getRenotedNoteOrNote().id).build()).get()
        }!!

    suspend fun startAsync(pinToot: Boolean): Result {
        logger.dd("start")
        return try {
            val user = FragmentCoroutineUtil.networkLoading(f) {
                withContext(d1_2.a()) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(mAccountIdWIN, logger)
                    if (pinToot) doPinToot(misskey) else doUnpinToot(misskey)
                }
            }
            logger.dd("done, start after logic")
            // yield gives cancellation a chance to take effect before a result is returned.
            yield()
            Result(user)
        } catch (e: MisskeyException) {
            logger.w(e)
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
