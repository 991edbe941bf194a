/*
 * Deletes a clip on the server for the given account. startAsync runs the work on the IO
 * dispatcher inside the fragment's network loading wrapper, and deleteClip sends the request
 * through the view model's profiling delegate. Errors are logged and then rethrown to the caller.
 */
package com.fennoria.pf_mky_clips_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException

internal class MkyDeleteClipActionUseCase(
    private val f: PagerFragmentImpl,
    private val clipId: String,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    suspend fun startAsync() {
        logger.dd("start")

        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    // The instance lookup and the request both run on the IO dispatcher, off the
                    // main thread.
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)

                    deleteClip(misskey)
                }
            }

            logger.dd("done, start after logic")
            // yield throws CancellationException if the coroutine was cancelled while the request
            // ran.
            yield()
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

    private suspend fun deleteClip(misskey: Misskey) {
        // The delete call runs as a block handed to the delegate, together with a label and a
        // name.
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/deleteClip", "deleteClip") {
            misskey.clips()
                .deleteClip(clipId)
        }
    }

}
