/*
 * Runs a caller's suspend block for the current tab's account under a progress dialog, on the IO
 * dispatcher, and returns the block's result or null. The Mastodon, Misskey and Twitter entry
 * points build a client for the tab's account and hand it to the caller's block. Every entry point
 * goes through runWithInstance, which wraps the work in network loading and then in the private
 * dialog wrapper. That wrapper drops the result if the tab's account changed while the work ran.
 * Both constructors take the logger and account from the pager view model.
 */
package com.fennoria.pf_impl.util

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.pf_api.PagerFragmentViewModel
import com.fennoria.pf_api.LegacyTimelineFragmentViewModel as TimelineFragmentViewModel
import com.fennoria.pf_impl.PagerFragmentViewModelImpl
import com.fennoria.shared_core.util.AccountChangeDetector
import java.util.concurrent.CancellationException
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import misskey4j.Misskey
import twitter4j.Twitter

class FragmentCoroutineRunner {
    private val logger: MyLogger
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl
    /**
     * Null only when built from the pager view model constructor, and this picks the loading
     * branch in runWithInstance.
     */
    private val viewModel: TimelineFragmentViewModel?
    private val accountIdWIN: AccountIdWIN

    /**
     * A null message is passed as empty text with the flag false.
     */
    private suspend fun <T> runWithProgressDialogAndAccountChangeDetection(message: String?, backgroundLogic: suspend () -> T): T? {
        try {
            // Created before the work starts, so the check after it can see an account switch made
            // while the block ran.
            val accountChangeDetector = AccountChangeDetector(pagerFragmentViewModel.accountProvider)
            val result = pagerFragmentViewModel.progressDialog(message ?: "", (message != null)) {
                backgroundLogic()
            }
            logger.dd("done, start after logic")

            // アカウントが変更されていたら処理しない
            return if (accountChangeDetector.isAccountIdChanged()) {
                null
            } else result
        } catch (e: CancellationException) {
            // 処理をキャンセルされたので何もせずに終了
            logger.ee(MyLog.getCallerMethodName() + ": catch, ignore")
            // Cancellation is only logged and never passed to handleException.
            logger.ee(e)
        } catch (t: Throwable) {
            logger.ee("catch")
            logger.ee(t)
            pagerFragmentViewModel.handleException(t)
        }
        // Reached after any caught throwable, so callers get null for failure, cancellation or an
        // account change alike.
        return null
    }

    suspend fun <T> runWithInstance(message: String?, backgroundLogic: suspend () -> T): T? {
        return runWithProgressDialogAndAccountChangeDetection(message) {
            // With a timeline view model the pager is cleared during loading; without one, plain
            // network loading on the pager view model is used.
            if (viewModel != null) {
                // required background thread
                FragmentCoroutineUtil.networkLoadingWithPagerClear(viewModel) {
                    withContext(Dispatchers.IO) {
                        backgroundLogic()
                    }
                }
            } else {
                FragmentCoroutineUtil.networkLoading(pagerFragmentViewModel, { // required background thread
                    withContext(Dispatchers.IO) {
                        backgroundLogic()
                    }
                })
            }
        }
    }

    suspend fun <T> runWithMastodonInstance(message: String?, mastodonLogic: suspend (MastodonClient) -> T): T? {
        logger.d(MyLog.getCallerMethodName() + ": start")
        return runWithInstance(message) {
            // Built inside the IO context, so client setup also stays off the calling thread.
            val mastodonClient: MastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            mastodonLogic(mastodonClient)
        }
    }

    suspend fun <T> runWithMisskeyInstance(message: String?, misskeyLogic: suspend (Misskey) -> T): T? {
        logger.d(MyLog.getCallerMethodName() + ": start")
        return runWithInstance(message) {
            val misskey: Misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            misskeyLogic(misskey)
        }
    }

    suspend fun <T> runWithTwitterInstance(message: String?, twitterLogic: suspend (Twitter) -> T): T? {
        logger.d(MyLog.getCallerMethodName() + ": start")
        return runWithInstance(message) {
            // Unlike the other two clients, this one is looked up by accountId alone.
            val twitter: Twitter = Twitter4JUtil.getTwitterInstance(accountIdWIN.accountId)
            twitterLogic(twitter)
        }
    }

    constructor(viewModel: TimelineFragmentViewModel) {
        // Throws ClassCastException if the pager view model is not a PagerFragmentViewModelImpl.
        pagerFragmentViewModel = viewModel.pagerFragmentViewModel as PagerFragmentViewModelImpl
        logger = pagerFragmentViewModel.logger
        this.viewModel = viewModel
        accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
    }

    constructor(pagerFragmentViewModel: PagerFragmentViewModel) {
        this.pagerFragmentViewModel = pagerFragmentViewModel as PagerFragmentViewModelImpl
        viewModel = null
        logger = pagerFragmentViewModel.logger
        accountIdWIN = pagerFragmentViewModel.tabAccountIdWIN
    }
}
