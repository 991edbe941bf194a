/*
 * Runs network work for a Mastodon, Misskey or Twitter account under a progress dialog and reduces
 * the outcome to a nullable result. Each runWith...Instance method builds its client inside a
 * lambda. runWithInstance wraps that lambda in Stats.useNetworkConnection on Dispatchers.IO, and
 * runWithProgressDialogAndAccountChangeDetection runs it under CoroutineUtil.progressDialog. A
 * result is dropped if the account changed while the work ran, and errors are shown to the user
 * unless the caller asks for a rethrow.
 */
package com.fennoria.core.util

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.exception.MastodonException
import misskey4j.Misskey
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Twitter
import java.util.concurrent.CancellationException

/**
 * コルーチンでインスタンスの取得を行って、進捗ダイアログを表示し、アカウント変更時は処理を終了させるクラス
 */
class TPCoroutineRunner(private val context: Context, private val logger: MyLogger) : KoinComponent {

    private val accountProvider: AccountProvider by inject()	// for isAccountIdChanged

    suspend fun<T> runWithMastodonInstance(
        accountIdWIN: AccountIdWIN,
        progressMessage: String?,
        rethrowOnError: Boolean = false,
        mastodonLogic: suspend (MastodonClient) -> T?
    ): T? {
        logger.d(MyLog.callerMethodName + ": start")
        return runWithInstance(progressMessage, rethrowOnError) {
            // The client is built inside the lambda, so it is created on Dispatchers.IO, and a
            // failure while building it is caught the same way as a failure in the caller's logic.
            val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            mastodonLogic(mastodonClient)
        }
    }

    suspend fun<T> runWithMisskeyInstance(
        accountIdWIN: AccountIdWIN,
        progressMessage: String?,
        rethrowOnError: Boolean = false,
        misskeyLogic: suspend (Misskey) -> T?
    ): T? {
        logger.d(MyLog.callerMethodName + ": start")
        return runWithInstance(progressMessage, rethrowOnError) {
            val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            misskeyLogic(misskeyInstance)
        }
    }

    suspend fun<T> runWithTwitterInstance(
        accountId: AccountId,
        progressMessage: String?,
        rethrowOnError: Boolean = false,
        twitterLogic: suspend (Twitter) -> T?
    ): T? {
        logger.d(MyLog.callerMethodName + ": start")
        return runWithInstance(progressMessage, rethrowOnError) {
            val twitterInstance = Twitter4JUtil.getTwitterInstance(accountId)
            twitterLogic(twitterInstance)
        }
    }

    private suspend fun<T> runWithInstance(
        progressMessage: String?,
        rethrowOnError: Boolean,
        theBackgroundLogic: suspend () -> T?
    ): T? {
        // The dialog is the outermost layer and the IO switch the innermost, so only the
        // background logic leaves the caller's dispatcher.
        return runWithProgressDialogAndAccountChangeDetection(progressMessage, rethrowOnError) {
            Stats.useNetworkConnection {
                withContext(Dispatchers.IO) {
                    theBackgroundLogic()
                }
            }
        }
    }

    suspend fun<T> runWithProgressDialogAndAccountChangeDetection(
        progressMessage: String?,
        rethrowOnError: Boolean,
        theBackgroundLogic: suspend () -> T?
    ): T? {
        try {
            // The detector is created before the work starts and checked after it ends, so a
            // result that finishes after an account switch becomes null instead of reaching the
            // caller.
            val aucd = AccountChangeDetector(accountProvider)

            // A null message is passed as an empty string with false as the third argument; any
            // non-null message, even an empty one, passes true.
            val ret = CoroutineUtil.progressDialog(
                context,
                progressMessage ?: "",
                progressMessage != null,
            ) {
                theBackgroundLogic()
            }
            logger.dd("done, start after logic")

            return if (aucd.isAccountIdChanged()) {
                // 切り替え後は何もしない
                null
            } else {
                ret
            }
        } catch (e: CancellationException) {
            // Cancellation is only logged. It falls through to the null return whatever
            // rethrowOnError says.
            logger.ee(MyLog.callerMethodName + ": catch, ignore")
            logger.ee(e)

        } catch (e: MastodonException) {
            // This branch comes before the Throwable branch, so Mastodon errors are also logged
            // through MstUtil.ee.
            logger.ee("catch")
            MstUtil.ee(e)
            if (rethrowOnError) {
                // 呼び出し元で処理するため、再throw
                throw e
            }
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)

        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            if (rethrowOnError) {
                // 呼び出し元で処理するため、再throw
                throw e
            }
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
        }
        // Reached only after an exception that was handled without a rethrow.
        return null
    }
}
