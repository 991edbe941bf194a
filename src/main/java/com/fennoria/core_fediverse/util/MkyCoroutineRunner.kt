/*
 * Runs a caller's Misskey call through TPCoroutineRunner with the app-wide context from MyContext,
 * getting the account's Misskey client inside the runner's block so that setup and call run
 * together.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.TPCoroutineRunner
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import misskey4j.Misskey

/**
 * CoroutineTask を作成して実行するヘルパークラス
 */
class MkyCoroutineRunner(logger: MyLogger) : TPCoroutineRunner(MyContext.getContext(), logger) {

    /**
     * Misskeyインスタンスを取得して [misskeyLogic] を実行しその結果を返す
     */
    suspend fun <T : Any> runWithMisskeyInstance(
        accountIdWIN: AccountIdWIN,
        isSilent: Boolean = false,
        misskeyLogic: suspend (Misskey) -> T
    ): T? {
        logger.d("${MyLog.getCallerMethodName()}: start")

        // A null message is passed here; the nullable result comes from runWithInstance, since
        // misskeyLogic itself returns non-null T.
        return runWithInstance(null, isSilent) {
            // Misskeyインスタンスの準備
            val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            misskeyLogic(misskey)
        }
    }
}
