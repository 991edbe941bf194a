/*
 * Turns Mastodon API exceptions into text for an error dialog. convert logs the exception, and for
 * error responses it builds a detailed message with makeMastodonExceptionReadableText. That
 * message holds the caller's text, then the response body (HTML rendered to text between
 * separators, anything else raw), then the additional error info, then the stack trace. In every
 * other case convert falls back to a title plus the exception message, and both paths return a
 * Dialog result.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Log
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import mastodon4j.api.exception.MastodonException

class MastodonExceptionToMessageConverter {


    companion object {
        fun makeMastodonExceptionReadableText(message: String, ex: MastodonException): CharSequence {
            val sb = SpannableStringBuilder()
            sb.append(message)
            sb.append("\n\n")

            val responseBody = ex.responseBody
            if (responseBody != null) {
                // A body counts as HTML only if it starts with "<" and contains both "<html" and
                // "<body". A JSON error body such as {"error":"..."} fails the first check and is
                // appended raw.
                if (responseBody.startsWith("<") &&
                    responseBody.contains("<html") &&
                    responseBody.contains("<body")) {
                    sb.append("---\n")
                    sb.append(TPHtmlUtil.fromHtml(responseBody))
                    sb.append("---\n")
                } else {
                    sb.append(responseBody)
                    sb.append("\n")
                }
            } else {
                sb.append("[no response body]\n")
            }
            sb.append(ex.additionalErrorInfo)

            sb.append("\n---\n")
            val stackTraceString = Log.getStackTraceString(ex)
            // The stack trace goes last, after a separator, so it follows the readable parts of
            // the message.
            sb.appendWith(stackTraceString).relativeSize(0.8f)
            return sb
        }
    }

    fun convert(
        context: Context?,
        e: MastodonException?
    ): ExceptionToMessageConverter.Result {
        // The detailed text needs both a context, to look up the title string, and an error
        // response. Other exceptions are still logged here but fall through to the short message.
        if (e != null && context != null) {
            MyLog.ww("${MyLog.callerMethodName}", e)
            if (e.isErrorResponse) {
                val failedMessage = context.getString(PublicResourceIds.string.common_failed_message)
                val text = makeMastodonExceptionReadableText(failedMessage, e)
                return ExceptionToMessageConverter.Result.Dialog(text)
            }
        }
        // This path is reached when the context or exception is null or the exception is not an
        // error response. Without a context the title is the literal "Failed...", and with no
        // exception message only the title is shown.
        val message = StringBuilder().also { sb ->
            // タイトル
            sb.append(context?.getString(PublicResourceIds.string.common_failed_message) ?: "Failed...")
            // 本文
            e?.message?.let {
                sb.append("\n---\n")
                sb.append(it)
            }
        }
        return ExceptionToMessageConverter.Result.Dialog(message)
    }
}
