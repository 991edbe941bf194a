/*
 * Updates an existing Misskey clip's name, description and visibility for one account, and returns
 * the clip the server sends back. startAsync gets a client on the IO dispatcher inside
 * Stats.useNetworkConnection and passes it to editClip, which sends the update request.
 */
package com.fennoria.pf_fediverse.mky_clip_edit_dialog

import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.clips.ClipsUpdateRequest
import misskey4j.entity.Clip

class MkyEditClipActionUseCase(
    private val clipId: String,
    private val clipName: String,
    private val clipDescription: String,
    private val clipPublic: Boolean,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger
) {
    /**
     * The request runs inside withProfile under the "updateClip" label; the !! turns a null result
     * into a NullPointerException, which startAsync logs and rethrows.
     */
    private suspend fun editClip(misskey: Misskey): Clip {
        return LastMisskeyRequestDelegate(logger).withProfile("/mk/updateClip", "updateClip") {
            misskey.clips().update(
                ClipsUpdateRequest.builder()
                    .clipId(clipId)
                    .name(clipName)
                    .also {
                        // The description is only sent when it has content
                        if (!clipDescription.isBlank()) {
                            // isBlank also treats whitespace-only text as empty, so such a
                            // description is left out.
                            it.description(clipDescription)
                        }
                    }
                    .isPublic(clipPublic).build()
            ).get()
        }!!
    }

    suspend fun startAsync() : Clip {
        logger.dd { "start" }
        try {
            val clip = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    editClip(misskey)
                }
            }
            logger.dd { "done, start after logic" }
            // If the coroutine was cancelled during the request, yield throws
            // CancellationException here instead of returning the clip.
            yield()
            return clip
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
