/*
 * Fetches Misskey announcements for the main account, hands the result to the view model on the
 * main dispatcher, and reports whether announcements were loaded.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core_fediverse.repository.MkyAnnouncementsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException

class AutoLoadMisskeyAnnouncementsUseCase(private val tp: FennoRiaInterface) {
    private val logger by lazy { tp.logger }

    suspend fun loadAsync(force: Boolean): Boolean {
        val accountIdWIN = tp.accountProvider.mainAccountIdWIN

        if (accountIdWIN.isDefaultAccountId) {
            logger.dd { "未認証なので実行しない" }
            return false
        }

        val instanceName = accountIdWIN.instanceName
        logger.dd { "start: account[$accountIdWIN] => instance[$instanceName]" }
        val repository = MkyAnnouncementsRepository(accountIdWIN, logger)
        delay(200)
        // A MisskeyException is logged and turned into null instead of propagating, so the view
        // model is still updated and the method returns false.
        val result = try {
            repository.loadAsync(force)
        } catch (e: MisskeyException) {
            logger.ee(e.toString())
            logger.ee(e)
            null
        }
        logger.dd { "loaded[${result?.size}]" }
        // Null is posted as well, so the view model also receives a failed load.
        withContext(Dispatchers.Main) {
            tp.viewModel.misskeyInstanceAnnouncements.call(result)
        }
        return (result != null)
    }
}
