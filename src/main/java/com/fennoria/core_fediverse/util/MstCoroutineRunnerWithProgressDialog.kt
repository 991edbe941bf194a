/*
 * Mastodon runner for a caller-supplied Context: gets the account's MastodonClient inside
 * runWithInstance and runs mastodonLogic with it, forwarding message as the runner's first
 * argument.
 */
package com.fennoria.core_fediverse.util

import android.content.Context
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.TPCoroutineRunner
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient

/**
 * CoroutineTask を作成して実行するヘルパークラス
 */
class MstCoroutineRunnerWithProgressDialog(context: Context, logger: MyLogger) : TPCoroutineRunner(context, logger) {

    /**
     * Mastodonインスタンスを取得して [mastodonLogic] を実行しその結果を返す
     */
    suspend fun <T : Any> runWithMastodonInstance(
        accountIdWIN: AccountIdWIN,
        message: String,
        isSilent: Boolean = false,
        mastodonLogic: suspend (MastodonClient) -> T
    ): T? {
        logger.d("${MyLog.getCallerMethodName()}: start")

        // Unlike MstCoroutineRunner, which passes null here, this passes message; the T? result is
        // whatever runWithInstance returns.
        return runWithInstance(message, isSilent) {
            // Mastodonインスタンスの準備
            val mastodon = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            mastodonLogic(mastodon)
        }
    }
}
