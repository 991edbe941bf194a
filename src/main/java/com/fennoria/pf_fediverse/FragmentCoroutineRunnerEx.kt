package com.fennoria.pf_fediverse

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import jp.quasatro.util.MyLog
import mastodon4j.MastodonClient
import misskey4j.Misskey

/**
 * A client is fetched for accountIdWIN inside runWithInstance on each call, and the lambda's
 * result is returned unchanged (null when runWithInstance gives up: failure or account change).
 */
suspend fun <T> FragmentCoroutineRunner.runWithMastodonInstance(timelineName: String?, mastodonLogic: suspend (MastodonClient) -> T): T? {
    logger.d("${MyLog.callerMethodName}: start")

    return runWithInstance(timelineName) {
        val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
        mastodonLogic(mastodonClient)
    }
}

/**
 * Same pattern as the Mastodon variant, but with a Misskey instance.
 */
suspend fun <T> FragmentCoroutineRunner.runWithMisskeyInstance(timelineName: String?, misskeyLogic: suspend (Misskey) -> T): T? {
    logger.d("${MyLog.callerMethodName}: start")

    return runWithInstance(timelineName) {
        val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
        misskeyLogic(misskeyInstance)
    }
}
