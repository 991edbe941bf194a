/*
 * Turns exceptions into user-facing dialog results: a re-auth dialog, a timeout message, or a
 * generic failure message with formatted details. convert logs the exception and then checks three
 * cases in order: a revoked-token ATProtocolException, a socket-timeout cause, and any other
 * exception. When the context or the exception is missing, it falls back to a plain string.
 * makeExceptionReadableText combines the base message, the formatException summary and a stack
 * trace with bulky HTML removed, shown in smaller text.
 */
package com.fennoria.core_bsky

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Log
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import java.net.SocketTimeoutException
import work.socialhub.kbsky.ATProtocolException
import work.socialhub.kbsky.api.entity.share.ErrorResponse

class BlueskyExceptionToMessageConverter {

    /**
     * 例外からユーザー表示用テキストを生成
     */
    fun convert(context: Context?, e: Exception?): ExceptionToMessageConverter.Result {

        // The detailed path runs only when both are present. Otherwise the fallback below builds
        // plain text, using "Failed..." when context is null.
        if (e != null && context != null) {
            MyLog.ww("${MyLog.callerMethodName}", e)

            // Bluesky Exception なら詳細とってみる
            if (e is ATProtocolException) {
                // 認証エラー?
                if (e.message?.contains("Token has been revoked") == true) {
                    // 再認証
                    val message = SpannableStringBuilder().apply {
                        append(context.getString(PublicResourceIds.string.could_not_authenticate_you_re_authorize_confirm_message))
                        append("\n")
                        if (e.message != null) {
                            append("\n[${e.message}]")
                        }
                        appendWith("\n---\n$e").relativeSize(0.8F)
                    }
                    // Reached only when the message contains the revoked-token text. The dialog
                    // shows the re-authorize prompt, the raw message and the exception in smaller
                    // text.
                    return ExceptionToMessageConverter.Result.ReauthDialog(message)
                }
            }
            // Checked after the revoked-token case, so a revoked-token message wins even when the
            // cause is a timeout.
            if (e is ATProtocolException && e.cause is SocketTimeoutException) {
                return ExceptionToMessageConverter.Result.Dialog(
                    context.getString(PublicResourceIds.string.common_timeout_message)
                )
            }

            return ExceptionToMessageConverter.Result.Dialog(
                makeExceptionReadableText(
                    context.getString(PublicResourceIds.string.common_failed_message),
                    e,
                )
            )
        }

        return ExceptionToMessageConverter.Result.Dialog(
            buildString {
                append(context?.getString(PublicResourceIds.string.common_failed_message) ?: "Failed...")
                // With no exception, only the base text is shown.
                e?.message?.let { append("\n---\n$it") }
            }
        )
    }

    companion object {
        /**
         * For ATProtocolException this gives "error: message" from the server response, or null
         * when there is no response. Other exceptions give their own message, which may also be
         * null.
         */
        fun formatException(exception: Exception): String? {
            return when (exception) {
                is ATProtocolException -> {
                    val errorResponse: ErrorResponse? = exception.response
                    if (errorResponse != null) {
                        "${errorResponse.error}: ${errorResponse.message}"
                    } else {
                        null
                    }
                }
                else -> {
                    exception.message
                }
            }
        }

        /**
         * 例外情報をユーザー表示用Spannableテキストに変換
         *
         * @param message 基本メッセージ
         * @param ex 例外
         */
        fun makeExceptionReadableText(message: String, ex: Exception): CharSequence {
            val builder = SpannableStringBuilder()
            builder.appendLine(message)
            builder.appendLine()
            // A null summary is skipped, leaving only the separator and the trace.
            formatException(ex)?.let { builder.append(it) }
            builder.append("\n---\n")

            // スタックトレースを全部表示するのは邪魔なので、可読性のためできるだけ絞り込む
            Log.getStackTraceString(ex)
                .let {
                    stripBigUnreadableHtmlTags(it)
                }
                .let {
                    builder.appendWith(it).relativeSize(0.8F)
                }

            return builder
        }

        /**
         * Applied innermost first. A head block keeps only its title, so
         * "<head><meta><title>T</title></head>" becomes "<head><title>T</title></head>". Style
         * blocks, script blocks and img tags are then removed.
         */
        private fun stripBigUnreadableHtmlTags(message: String): String {
            return StringUtil.replaceAllIncludeLn(
                StringUtil.replaceAllIncludeLn(
                    StringUtil.replaceAllIncludeLn(
                        StringUtil.replaceAllIncludeLn(message, "<head>.*?(<title>.*?</title>).*?</head>", "<head>$1</head>"),
                        "<style.*?>.*?</style>", ""
                    ),
                    "<script.*?>.*?</script>", ""
                ),
                "<img.*?>", ""
            )
        }
    }
}
