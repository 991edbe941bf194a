/*
 * Deletes one clip for one Misskey account from a pager fragment: startAsync runs the request on
 * the IO dispatcher inside the view model's network-loading wrapper, deleteClip sends it through
 * the last-request profiling delegate, and any failure is logged, then rethrown to the caller.
 */
package com.fennoria.pf_fediverse.mky_clips.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException

class MkyDeleteClipActionUseCase(
    private val f: PagerFragmentImpl,
    private val clipId: String,
    private val accountIdWIN: AccountIdWIN,
) {
    private val logger: MyLogger = f.logger

    /**
     * The delete call's return value is dropped, so success means only that no exception was
     * thrown.
     */
    private suspend fun deleteClip(misskey: Misskey) {
        f.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/deleteClip", "deleteClip") {
            misskey.clips().deleteClip(clipId)
        }
    }

    suspend fun startAsync() {
        logger.dd { "start" }
        try {
            FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                withContext(Dispatchers.IO) {
                    // A client instance is built on each run from accountIdWIN.
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    deleteClip(misskey)
                }
            }

            logger.dd { "done, start after logic" }
            // yield throws CancellationException if the job was cancelled during the request,
            // which the Throwable branch below then logs and rethrows.
            yield()
        } catch (e: MisskeyException) {
            // Misskey API errors are only logged as warnings before being rethrown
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
