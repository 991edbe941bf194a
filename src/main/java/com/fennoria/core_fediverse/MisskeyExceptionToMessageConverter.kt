/*
 * Builds the text shown when a Misskey call fails. convert logs the exception and returns a dialog
 * result: a title, then, when the exception has a message, a separator and that message. The
 * companion's helper builds a longer text from a caller's message, the exception message and the
 * full stack trace.
 */
package com.fennoria.core_fediverse

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Log
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import misskey4j.MisskeyException

/**
 * The message shown for a failed Misskey call. The exception's message holds the server's error
 * code and text (or the cause of a network/parse failure).
 */
class MisskeyExceptionToMessageConverter {

    companion object {
        fun makeMisskeyExceptionReadableText(message: String, ex: MisskeyException): CharSequence {
            val sb = SpannableStringBuilder()
            sb.append(message)
            sb.append("\n\n")
            // A null message is shown as "[no message]" so that the separators still frame
            // something.
            sb.append(ex.message ?: "[no message]")
            sb.append("\n---\n")
            sb.appendWith(Log.getStackTraceString(ex)).relativeSize(0.8f)
            return sb
        }
    }

    fun convert(
        context: Context?,
        e: MisskeyException?
    ): ExceptionToMessageConverter.Result {
        if (e != null) {
            MyLog.ww("${MyLog.callerMethodName}", e)
        }
        // Without a context, the title falls back to "Failed...". A null exception or a null
        // message leaves only the title.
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
