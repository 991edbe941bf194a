package com.fennoria.core_compose.create_clip_dialog

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.clips.ClipsUpdateRequest
import misskey4j.entity.Clip

/**
 * Holds every field of the edited clip plus the account, so one instance performs one update.
 */
class MkyEditClipActionUseCase(
    private val clipId: String,
    private val clipName: String,
    private val clipDescription: String,
    private val clipPublic: Boolean,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger
) {
    /**
     * Builds an update request from the stored fields and returns the clip the server sends back.
     */
    private suspend fun editClip(misskey: Misskey): Clip {
        val lastMisskeyRequestDelegate = LastMisskeyRequestDelegate(logger)
        return lastMisskeyRequestDelegate.withProfile("/mk/updateClip", "updateClip") {
            val clips = misskey.clips()
            val request = ClipsUpdateRequest.builder()
                .clipId(clipId)
                .name(clipName)
                .also {
                    // A blank description, such as "" or "  ", is left out of the request.
                    if (clipDescription.isBlank().not()) {
                        it.description(clipDescription)
                    }
                }
                .isPublic(clipPublic)
                .build()
            // This call blocks, which is why startAsync reaches it on the IO dispatcher.
            clips.update(request).get()
        }
    }

    /**
     * Resolves the account's client, sends the update on the IO dispatcher and returns the updated
     * clip, rethrowing any failure.
     */
    suspend fun startAsync(): Clip {
        logger.dd("start")
        try {
            val clip = Stats.useNetworkConnection {
                @Suppress("BlockingMethodInNonBlockingContext")
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    editClip(misskey)
                }
            }
            logger.dd("done, start after logic")
            // Lets a cancelled coroutine stop here before the clip is returned.
            yield()
            return clip
        } catch (e: MisskeyException) {
            // Misskey errors are logged as warnings, other throwables as errors; both are
            // rethrown.
            logger.w(e) // 失敗時は例外を投げる
            yield()
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
