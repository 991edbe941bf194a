/*
 * Fetches Mastodon announcements for the main account and hands the result to the view model on
 * the main dispatcher. It returns false without touching the view model when no account is set,
 * when instance info cannot be loaded, or when the instance version lacks announcement support.
 * Past those checks it passes the result on, null after a MastodonException, and returns whether a
 * list came back.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_fediverse.MstInstanceCompatChecker
import com.fennoria.core_fediverse.loadMstInstanceInfoAsyncOrNull
import com.fennoria.core_fediverse.repository.MstAnnouncementsRepository
import com.fennoria.shared_core.util.getVersionLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mastodon4j.api.exception.MastodonException

class AutoLoadMastodonAnnouncementsUseCase(
    private val tp: FennoRiaInterface
) {
    private val logger by lazy { tp.logger }

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        // アカウント未設定なら抜ける
        val accountWIN = tp.accountProvider.mainAccountIdWIN
        if (accountWIN.isDefaultAccountId()) {
            logger.dd { "未認証なので実行しない" }
            return false
        }
        logger.dd { "start: account[$accountWIN] => instance[${accountWIN.instanceName}]" }
        val instanceName = accountWIN.instanceName

        // インスタンス情報の取得
        val instanceInfo = loadMstInstanceInfoAsyncOrNull(instanceName, logger, false)
            ?: return false

        // バージョンによる切り分け
        if (MstInstanceCompatChecker(logger, instanceInfo).isAnnouncementSupported()) {
            logger.dd { "Instance Version OK: ${instanceInfo.version}, ${instanceInfo.getVersionLong()}, ${accountWIN.instanceName}" }
        } else {
            logger.dd { "アナウンスは v3.1.0 以降なので取得しない: Instance Version: [${instanceInfo.version}], [${instanceInfo.getVersionLong()}], [${accountWIN.instanceName}]" }
            return false
        }

        val repo = MstAnnouncementsRepository(accountWIN, logger)
        delay(200L)
        // Only MastodonException is turned into null, so the view model still gets a value; other
        // exceptions propagate and skip the hand-off below.
        val loaded = try {
            repo.loadAsync(forceReload)
        } catch (e: MastodonException) {
            logger.ee("$e")
            logger.ee(e)
            null
        }

        logger.dd { "loaded[${loaded?.size}]" }
        withContext(Dispatchers.Main) {
            tp.viewModel.mastodonInstanceAnnouncements.call(loaded)
        }
        // An empty list still counts as success; only a failed load returns false here.
        return loaded != null
    }

}
