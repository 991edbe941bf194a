/*
 * Mastodon counterpart of MkyCoroutineRunner: runs a caller's MastodonClient call through
 * TPCoroutineRunner with MyContext's app-wide context, obtaining the client from Mastodon4jUtil
 * for the account inside the runner's block.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.TPCoroutineRunner
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient

/**
 * CoroutineTask を作成して実行するヘルパークラス
 */
class MstCoroutineRunner(logger: MyLogger) : TPCoroutineRunner(MyContext.getContext(), logger) {

    /**
     * Mastodonインスタンスを取得して [mastodonLogic] を実行しその結果を返す
     */
    suspend fun <T : Any> runWithMastodonInstance(
        accountIdWIN: AccountIdWIN,
        isSilent: Boolean = false,
        mastodonLogic: suspend (MastodonClient) -> T
    ): T? {
        logger.d("${MyLog.getCallerMethodName()}: start")

        // No message is passed; the T? result comes from runWithInstance, as mastodonLogic itself
        // returns non-null T.
        return runWithInstance(null, isSilent) {
            // Mastodonインスタンスの準備
            val mastodon = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            mastodonLogic(mastodon)
        }
    }
}
