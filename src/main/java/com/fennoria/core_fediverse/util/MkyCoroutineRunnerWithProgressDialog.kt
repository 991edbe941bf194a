/*
 * Same Misskey wrapper as MkyCoroutineRunner, but built on a caller-supplied Context and
 * forwarding a message to runWithInstance; the account's client is obtained inside the runner's
 * block before misskeyLogic runs.
 */
package com.fennoria.core_fediverse.util

import android.content.Context
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.TPCoroutineRunner
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import misskey4j.Misskey

/**
 * CoroutineTask を作成して実行するヘルパークラス
 */
class MkyCoroutineRunnerWithProgressDialog(context: Context, logger: MyLogger) : TPCoroutineRunner(context, logger) {

    /**
     * Misskeyインスタンスを取得して [misskeyLogic] を実行しその結果を返す
     */
    suspend fun <T : Any> runWithMisskeyInstance(
        accountIdWIN: AccountIdWIN,
        message: String,
        isSilent: Boolean = false,
        misskeyLogic: suspend (Misskey) -> T
    ): T? {
        logger.d("${MyLog.getCallerMethodName()}: start")

        // message goes to runWithInstance as its first argument, where the context-less runner
        // passes null instead.
        return runWithInstance(message, isSilent) {
            // Misskeyインスタンスの準備
            val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            misskeyLogic(misskey)
        }
    }
}
