/*
 * Runs a suspend block against the Twitter instance for one account, through the inherited
 * TPCoroutineRunner built with the app-wide context, passing no action name.
 */
package com.fennoria.core_tw.util

import com.fennoria.shared_core.util.Twitter4JUtil

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.TPCoroutineRunner
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.Twitter

class TwCoroutineRunner(logger: MyLogger) : TPCoroutineRunner(MyContext.context, logger) {
    suspend fun <T> runWithTwitterInstance(
        accountId: AccountId,
        isIOContext: Boolean = false,
        twitterLogic: suspend (twitter: Twitter) -> T
    ): T {
        logger.d(MyLog.callerMethodName + ": start")
        return super.runWithInstance(actionName = null, isIOContext = isIOContext) {
            // The instance is looked up inside the block, so the lookup runs within the runner
            // together with twitterLogic rather than on the caller's side.
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            twitterLogic(twitter)
        }
    }
}
