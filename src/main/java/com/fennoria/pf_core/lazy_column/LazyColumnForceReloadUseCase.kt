/*
 * Deletes a LazyColumn tab's stored data and then reloads the list from scratch. start launches
 * one coroutine in the view model's scope, where deleteCaches runs on the IO dispatcher behind a
 * progress dialog. A failure in any deletion step is logged and passed to the pager fragment's
 * view model, and no reload follows. The reload also waits for an account check whose snapshot is
 * taken before the deletion begins.
 */
package com.fennoria.pf_core.lazy_column

import android.content.Context
import androidx.lifecycle.viewModelScope
import coil.imageLoader
import com.fennoria.auth_api.AccountProvider
import com.fennoria.core.AppCache
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStoreWrapper
import com.fennoria.shared_core.util.AccountChangeDetector
import com.fennoria.shared_core.util.CoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * The full reload of a LazyColumn list: its cache file, the app's caches (posts, images) and the
 * tab's stored records are deleted, then the list is emptied and loaded again.
 */
class LazyColumnForceReloadUseCase(
    private val viewModel: LazyColumnViewModel,
    private val context: Context,
) : KoinComponent {
    private val logger = viewModel.logger
    private val pagerFragmentViewModel = viewModel.pagerFragmentViewModel
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val accountProvider: AccountProvider by inject()

    /**
     * Each step is skipped when its input is absent: no cache filename means no file is deleted,
     * and no tab id means no records are removed.
     */
    private suspend fun deleteCaches() {
        val paneInfo = pagerFragmentViewModel.paneInfo
        paneInfo.cacheFilename?.let {
            AccountCacheFileDataStoreWrapper(pagerFragmentViewModel.tabAccountIdWIN.accountId).delete(it)
        }

        AppCache.clearAllCache()
        // Coil's memory and disk caches may be null, and a null cache is simply left alone.
        context.imageLoader.let { imageLoader ->
            imageLoader.memoryCache?.clear()
            imageLoader.diskCache?.clear()
        }

        pagerFragmentViewModel.tabIdOrCreate?.let { tabId ->
            databaseRepository.deleteOldTabRecords(tabId, null) { message -> logger.dd { message } }
        }
    }

    fun start() {
        viewModel.viewModelScope.launch {
            logger.dd { "start" }
            // Built before the deletion so the account at the start of the reload can be compared
            // with the account afterwards.
            val detector = AccountChangeDetector(accountProvider)
            try {
                CoroutineUtil.progressDialog(context, "Loading...") {
                    // File, database and disk-cache work runs off the main thread while the dialog
                    // stays on screen.
                    withContext(Dispatchers.IO) { deleteCaches() }
                }
            } catch (e: Exception) {
                logger.ee(e)
                pagerFragmentViewModel.handleException(e)
                // A failed deletion leaves the current list untouched.
                return@launch
            }
            // The old account's list is not reloaded after a switch of account.
            if (detector.isAccountIdChanged()) return@launch

            logger.dd { "** 削除完了後のリロード開始" }
            // The list is emptied before refresh is called, so rows from before the deletion are
            // not kept.
            viewModel.replaceItems(emptyList())
            viewModel.refresh()
        }
    }
}
