/*
 * Creates a Misskey clip for one account from the name, description and visibility given at
 * construction. startAsync gets the account's client on the IO dispatcher inside
 * Stats.useNetworkConnection, sends the create request through a profiling delegate, and logs then
 * rethrows any failure.
 */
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
        val lastMisskeyRequestDelegate = LastMisskeyRequestDelegate(logger)
        return lastMisskeyRequestDelegate.withProfile("/mk/createClip", "createClip") {
            misskey.clips().create(
                ClipsCreateRequest.builder()
                    .name(clipName)
                    .also {
                        // A blank description, such as "  ", is left out of the request entirely.
                        if (clipDescription.isBlank().not()) {
                            it.description(clipDescription)
                        }
                    }
                    .isPublic(clipPublic)
                    .build()
            ).get()
        }
    }

    suspend fun startAsync(): Clip {
        try {
            logger.dd("start")

            val createdClip = Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
                    // 作成処理を行う
                    createClip(misskeyInstance)
                }
            }

            logger.dd("done, start after logic")
            // yield lets a cancelled caller throw here, before the created clip is returned.
            yield()

            return createdClip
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
