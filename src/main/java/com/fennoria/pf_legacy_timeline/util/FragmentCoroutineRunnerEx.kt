package com.fennoria.pf_legacy_timeline.util

import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import twitter4j.Twitter

/**
 * A Twitter instance is fetched for the runner's account inside runWithInstance on each call, and
 * the lambda's result is returned unchanged (null when runWithInstance gives up: failure or
 * account change).
 */
suspend fun <T> FragmentCoroutineRunner.runWithTwitterInstance(message: String?, twitterLogic: suspend (Twitter) -> T): T? {
    logger.d("${MyLog.callerMethodName}: start")

    return runWithInstance(message) {
        val twitter = Twitter4JUtil.getTwitterInstance(accountIdWIN.accountId)
        twitterLogic(twitter)
    }
}
