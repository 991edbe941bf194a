/*
 * Runs a suspend block on the IO dispatcher inside Stats.useNetworkConnection and
 * CoroutineUtil.progressDialog, and returns its result as a nullable value. runWithInstance builds
 * that wrapped block and hands it to the private runner. The runner creates an
 * AccountChangeDetector before the work and checks it afterwards. It returns null on cancellation,
 * when the detector reports a change, or when a failure is not rethrown, in which case the failure
 * goes to the injected EventBus.
 */
package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.Stats
import com.fennoria.shared_core.EventBus
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.CancellationException

/**
 * コルーチン実行クラス
 *
 * コルーチン実行時に各種処理を行うサポートをする
 */
abstract class TPCoroutineRunner(
    val context: Context,
    val logger: MyLogger
) : KoinComponent {
    private val accountProvider: AccountProvider by inject()

    private val eventBus: EventBus by inject()

    private suspend fun <T : Any> runWithProgressDialogAndAccountChangeDetection(
        message: String?,
        rethrow: Boolean,
        theBackgroundLogic: suspend () -> T
    ): T? {
        try {
            // Created before the block runs so that isAccountIdChanged is checked against the
            // state at the start; a reported change throws the finished result away as null.
            val accountChangeDetector = AccountChangeDetector(accountProvider)
            // A null message passes an empty string and false as the third argument.
            val result = CoroutineUtil.progressDialog(context, message ?: "", message != null) {
                theBackgroundLogic()
            }
            logger.dd { "done, start after logic" }
            if (accountChangeDetector.isAccountIdChanged()) {
                return null
            }
            return result
        } catch (e: CancellationException) {
            // coroutine cancel されていたらログのみ出力して無視する
            logger.ee("${MyLog.callerMethodName}: catch, ignore")
            logger.ee(e)
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            // With rethrow false, the error is handed to the event bus and control falls through
            // to the final return null.
            if (rethrow) {
                throw e
            } else {
                eventBus.handleException(e)
            }
        }
        return null
    }

    suspend fun <T : Any> runWithInstance(
        message: String?,
        rethrow: Boolean,
        theBackgroundLogic: suspend () -> T
    ): T? {
        return runWithProgressDialogAndAccountChangeDetection(message, rethrow) {
            val result = Stats.useNetworkConnection {
                // The switch to Dispatchers.IO happens inside the Stats.useNetworkConnection
                // wrapper, so the block runs on the IO pool.
                withContext(Dispatchers.IO) {
                    theBackgroundLogic()
                }
            }
            result
        }
    }
}
