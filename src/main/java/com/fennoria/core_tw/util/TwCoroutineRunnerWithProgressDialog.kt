package com.fennoria.core_tw.util

import com.fennoria.shared_core.util.Twitter4JUtil

import android.content.Context
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.TPCoroutineRunner
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import twitter4j.Twitter

class TwCoroutineRunnerWithProgressDialog(context: Context, logger: MyLogger) : TPCoroutineRunner(context, logger) {
    suspend fun <T : Any> runWithTwitterInstance(
        accountId: AccountId,
        actionName: String?,
        rethrow: Boolean = false,
        twitterLogic: suspend (twitter: Twitter) -> T
    ): T? {
        logger.d(MyLog.callerMethodName + ": start")
        // actionName is the progress dialog's message, and the Twitter instance is looked up
        // inside the block, so it runs in the same context as twitterLogic.
        return super.runWithInstance(actionName, rethrow) {
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            twitterLogic(twitter)
        }
    }
}
