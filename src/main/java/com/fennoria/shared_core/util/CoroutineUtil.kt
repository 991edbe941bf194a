package com.fennoria.shared_core.util

import android.app.ProgressDialog
import android.content.Context

import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.core.presenter.ShowTwitterExceptionMessagePresenter
import com.fennoria.domain.AccountId

import java.util.concurrent.CancellationException

import jp.quasatro.util.DialogUtil
import jp.quasatro.util.MyLog

import twitter4j.Twitter
import twitter4j.TwitterException

object CoroutineUtil {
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
        val instance = context.asAuthInstanceProvider().accountProvider().getTwitterInstanceByAccountId(accountId)
        if (instance == null) {
            throw IllegalArgumentException("cannot get twitter instance")
        }

        return instance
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

    fun showCommonTwitterErrorMessageToast(context: Context?, ex: Throwable) {
        MyLog.ee(ex)
        // Coroutine cancellation arrives as this type, since the kotlinx CancellationException is
        // an alias of it. It is logged but never shown to the user.
        if (ex is CancellationException) {
            MyLog.ee("cancelled")
            return
        }
        // Errors other than TwitterException are passed as null.
        val errorMessage = TwitterExceptionToMessageConverter().convert(
            context,
            if (ex is TwitterException) ex else null
        )
        ShowTwitterExceptionMessagePresenter.showErrorMessage(context, errorMessage)
    }
}
