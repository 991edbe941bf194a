/*
 * Clears the app's caches in the background while a horizontal progress dialog advances through
 * eight steps. Three kinds of cache files are deleted through a delegate, then the follow,
 * no-retweet and block id repositories are cleared. After that the Coil memory and disk caches and
 * the OkHttp cache are emptied, and the Mastodon client cache is reset. start shows the dialog on
 * the given lifecycle scope and runs the work on Dispatchers.IO. Once the work ends it closes the
 * dialog, shows a toast with the result and calls afterLogic.
 */
package com.fennoria.config_impl.task

import android.content.Context
import android.widget.Toast

import coil.imageLoader

import com.fennoria.core_fediverse.AppCacheFediverse
import com.fennoria.core_tw.AppCacheTwitter
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.asMainOkHttpClientProvider

import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CacheDeleteUseCase(
    private val context: Context,
    private val lifecycleScope: CoroutineScope
) : KoinComponent {
    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    private val progressDialogSupport by lazy { ProgressDialogSupport() }
    private val logger = MyLogger("")

    /**
     * doInBackground runs on the IO dispatcher, so each update is launched on lifecycleScope
     * rather than touching the dialog from the IO thread. The launch returns at once, so deletion
     * never waits for the UI.
     */
    private fun publishProgress(progress: Int) {
        lifecycleScope.launch {
            progressDialogSupport.setProgress(progress)
        }
    }

    /**
     * The returned string becomes the toast text. Only the three file-deletion counts are summed.
     * For example, 5, 0 and 3 give "8 files deleted.", and all zeros give "Cleared".
     */
    private fun doInBackground(): String {
        val startTime = System.currentTimeMillis()
        logger.dd { "start" }

        val cacheFileDeleteDelegate =
            mainUseCaseProvider.getCacheFileDeleteDelegate(context, 0, false)

        val imageCacheCount = cacheFileDeleteDelegate.deleteInternalStorageAppImageCacheFiles()
        publishProgress(1)

        val appCacheCount = cacheFileDeleteDelegate.deleteInternalStorageAppCacheFiles()
        val internalStorageCount = imageCacheCount + appCacheCount
        publishProgress(2)

        val internalCacheCount = cacheFileDeleteDelegate.deleteInternalCacheFiles()
        val totalCount = internalStorageCount + internalCacheCount
        publishProgress(3)

        AppCacheFediverse.clearFediverseFollowRelationRepository()    // リポジトリのクリア
        publishProgress(4)
        logger.dWithElapsedTime({ "[{elapsed}ms] CacheDeleteUseCase: clear friend follower ids: done" }, startTime)

        AppCacheTwitter.clearTwNoRetweetsIdsRepository()    // リポジトリのクリア
        publishProgress(5)
        logger.dWithElapsedTime({ "[{elapsed}ms] CacheDeleteUseCase: clear no retweets ids: done" }, startTime)

        AppCacheTwitter.clearTwBlocksUserIdsRepository()    // リポジトリのクリア
        publishProgress(6)
        logger.dWithElapsedTime({ "[{elapsed}ms] CacheDeleteUseCase: clear blocks ids: done" }, startTime)

        context.imageLoader.let {
            it.memoryCache?.clear()
            it.diskCache?.clear()
        }
        logger.dWithElapsedTime({ "[{elapsed}ms] CacheDeleteUseCase: clear image cache: done" }, startTime)
        publishProgress(7)

        context.asMainOkHttpClientProvider().provideOkHttpClient.cache?.evictAll()
        logger.dWithElapsedTime(
            { "[{elapsed}ms] CacheDeleteUseCase: clear OkHttp3 and Coil cache: done" },
            startTime
        )
        publishProgress(8)

        // mastodon クライアントキャッシュを毎回クリアする
        TPConfig.clearMastodonClientsCache()

        // The repository and library cache clears are not counted, so "Cleared" can follow real
        // work.
        return if (totalCount == 0) "Cleared" else "$totalCount files deleted."
    }

    fun start(afterLogic: () -> Unit) {
        logger.dd { "start" }
        lifecycleScope.launch {
            // The maximum of 8 matches the eight publishProgress calls, so adding a step means
            // raising it.
            progressDialogSupport.showHorizontal(context, "Cleaning...", 8)
            // The finally block closes the dialog even if doInBackground throws. The exception
            // then propagates, so the toast and afterLogic are skipped.
            val message = try {
                withContext(Dispatchers.IO) {
                    doInBackground()
                }
            } finally {
                progressDialogSupport.close()
            }
            // This runs back in lifecycleScope's context after withContext returns, not on the IO
            // dispatcher.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            logger.dd { "done" }
            afterLogic()
        }
    }
}
