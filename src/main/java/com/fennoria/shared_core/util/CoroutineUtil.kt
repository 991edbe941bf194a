package com.fennoria.shared_core.util

import android.app.ProgressDialog
import android.content.Context

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import twitter4j.Twitter
import twitter4j.TwitterException

object CoroutineUtil : KoinComponent {

    private val accountProvider: AccountProvider by inject()

    private val serviceFunctionProvider: ServiceFunctionProvider by inject {
        parametersOf(MyLogger("CoroutineUtil"))
    }

    /**
     * Throws IllegalArgumentException when the context is null or no Twitter instance exists for
     * the account, so it never returns null.
     */
    fun getTwitterInstance(context: Context?, accountId: AccountId): Twitter {
        MyLog.dd("start")
        if (context == null) {
            MyLog.ww("context is null")
            throw IllegalArgumentException("context is null")
        }
        return accountProvider.getTwitterInstanceByAccountId(accountId)
    }

    /**
     * Runs the block on the IO dispatcher, counted as one network connection in Stats.
     */
    suspend fun <T> withNetworkContext(block: suspend CoroutineScope.() -> T): T {
        return Stats.useNetworkConnection {
            withContext(Dispatchers.IO, block)
        }
    }

    /**
     * The dialog is closed in finally, so it goes away on a normal return, on an exception and on
     * coroutine cancellation. When showDialog is false, dialog stays null and is still passed to
     * safeCloseDialog.
     */
    suspend fun <T : Any?> progressDialog(
        context: Context?,
        message: String?,
        showDialog: Boolean = true,
        block: suspend () -> T
    ): T {
        var dialog: ProgressDialog? = null
        try {
            if (showDialog) {
                dialog = DialogUtil.showProgressDialog(context, message, true)
            }
            return block()
        } finally {
            DialogUtil.safeCloseDialog(dialog)
        }
    }

    /**
     * Null while the fragment is detached (its coroutine outlived it).
     */
    fun safeGetContextFromFragment(f: Fragment): Context? {
        return if (f.isAdded) f.context else null
    }

    fun showCommonTwitterErrorMessageToast(context: Context?, ex: Throwable) {
        MyLog.ee(ex)
        // Coroutine cancellation arrives as this type, since the kotlinx CancellationException is
        // an alias of it. It is logged but never shown to the user.
        if (ex is CancellationException) {
            MyLog.ee("cancelled")
            return
        }
        // Every error is passed on, so network failures get their own messages.
        val errorMessage = convertCommonExceptionToMessage(context, ex).let { common ->
            if (context != null && ex is TwitterException) {
                serviceFunctionProvider.convertExceptionToMessage(context, ex) ?: common
            } else {
                common
            }
        }
        ShowExceptionMessagePresenter.showErrorMessage(context, errorMessage)
    }

    /**
     * Each service's converter (through ServiceFunctionProvider) gets the first chance; whatever
     * none of them knows is shown with the common network/failure message. Cancellation is only
     * logged. With an account, a dialog shown from a lifecycle owner carries the account's name
     * and icon.
     */
    fun showCommonErrorMessageToastOrDialog(
        context: Context?,
        e: Throwable?,
        accountIdWIN: AccountIdWIN? = null,
    ) {
        if (e != null) {
            MyLog.ee(e)
        }
        if (e is CancellationException) {
            MyLog.ee("cancelled")
            return
        }
        if (context == null) {
            MyLog.ww("context is null")
            return
        }
        val result = e?.let { serviceFunctionProvider.convertExceptionToMessage(context, it) }
            ?: convertCommonExceptionToMessage(context, e)
        val coroutineScope = (context as? LifecycleOwner)?.lifecycleScope
        if (accountIdWIN != null && coroutineScope != null && result is ExceptionToMessageConverter.Result.Dialog) {
            ShowExceptionMessagePresenter.showErrorMessageDialog(context, result.message, accountIdWIN, coroutineScope)
        } else {
            ShowExceptionMessagePresenter.showErrorMessage(context, result)
        }
    }

    /**
     * Network failures (no host, refused, timed out, cut off) as their own messages; any other
     * throwable, or none, as the common failure message with the throwable's text.
     */
    fun convertCommonExceptionToMessage(context: Context?, e: Throwable?): ExceptionToMessageConverter.Result {
        convertRestExceptionToMessage(context, e)?.let {
            return it
        }
        val failed = context?.getString(R.string.common_failed_message) ?: "failed"
        val detail = e?.message ?: e?.javaClass?.simpleName
        return ExceptionToMessageConverter.Result.Toast(if (detail == null) failed else "$failed\n$detail")
    }

    /**
     * Null unless the throwable is one of the network (I/O) errors a REST call ends with.
     */
    fun convertRestExceptionToMessage(context: Context?, e: Throwable?): ExceptionToMessageConverter.Result? {
        // TwitterException and other API exceptions often wrap the I/O error as their cause.
        val cause = generateSequence(e) { it.cause }.take(5).firstOrNull { it is IOException } ?: return null
        val message = when (cause) {
            is SocketTimeoutException, is InterruptedIOException ->
                context?.getString(R.string.common_timeout_message) ?: "timeout"

            is UnknownHostException, is ConnectException ->
                context?.getString(R.string.twitter_error_network_issue) ?: "network error"

            else -> {
                val failed = context?.getString(R.string.common_failed_message) ?: "failed"
                "$failed\n${cause.message ?: cause.javaClass.simpleName}"
            }
        }
        return ExceptionToMessageConverter.Result.Toast(message)
    }
}
