/*
 * Creates a Misskey clip for one account from a name, description and visibility flag. startAsync
 * runs the request on the IO dispatcher inside Stats.useNetworkConnection and returns the created
 * Clip. createClip builds and sends the request inside LastMisskeyRequestDelegate.withProfile.
 * Failures are logged and rethrown.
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
import misskey4j.api.request.clips.ClipsCreateRequest
import misskey4j.entity.Clip

class MkyCreateClipActionUseCase(
    private val clipName: String,
    private val clipDescription: String,
    private val clipPublic: Boolean,
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger,
) {
    private suspend fun createClip(misskey: Misskey): Clip {
        val delegate = LastMisskeyRequestDelegate(logger)
        return delegate.withProfile("/mk/createClip", "createClip") {
            val builder = ClipsCreateRequest.builder().name(clipName)
            // A blank description such as "  " is left out of the request entirely rather than
            // sent as empty text.
            if (!clipDescription.isBlank()) {
                builder.description(clipDescription)
            }
            val request = builder
                .isPublic(clipPublic)
                .build()
            val response = misskey.clips().create(request)
            // get() unwraps the response into the created Clip.
            response.get()
        }
    }

    suspend fun startAsync(): Clip {
        try {
            logger.dd { "start" }
            val retList = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    val ret = createClip(misskey)
                    ret
                }
            }
            logger.dd { "done, start after logic" }
            // yield() throws here if the coroutine was cancelled while the request ran, instead of
            // returning the result.
            yield()
            return retList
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
