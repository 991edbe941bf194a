/*
 * Turns a TwitterException into an ExceptionToMessageConverter.Result that tells the UI how to
 * show the error: a reauthorization dialog, a plain dialog, a toast or a snackbar-or-dialog.
 * convert logs the exception, then tests the cases in a fixed order and returns the first one that
 * matches. An exception that fits several cases, such as an auth failure that also carries an
 * error message, therefore gets the earlier result. Unmatched exceptions, and any call with a null
 * context or exception, go to CoroutineUtil's common conversion. The companion's
 * makeTwitterExceptionReadableText builds the dialog text for the error-message case and can be
 * called without an instance.
 */
package com.fennoria.core_tw.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.Log
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLog
import twitter4j.TwitterException

class TwitterExceptionToMessageConverter {
    fun convert(context: Context?, e: TwitterException?): ExceptionToMessageConverter.Result? {
        // Both values must be present for the Twitter-specific cases. Otherwise control skips to
        // the shared fallback at the end of the method.
        if (e != null && context != null) {
            MyLog.ww("${MyLog.callerMethodName}", e)

            return when {
                // 認証エラー
                e.isAuthenticationIssue() -> {
                    // 認証エラーの場合
                    ExceptionToMessageConverter.Result.ReauthDialog(
                        SpannableStringBuilder().apply {
                            // The text holds the localized reauth prompt, a blank line, the
                            // server's errorMessage in brackets, then the exception's toString
                            // after a "---" line at 80% size.
                            append(context.getString(R.string.could_not_authenticate_you_re_authorize_confirm_message))
                            append("\n")
                            @Suppress("SENSELESS_COMPARISON")
                            if (e.errorMessage != null) {
                                append("\n[${e.errorMessage}]")
                            }
                            appendWith("\n---\n$e").relativeSize(0.8f)
                        },
                    )
                }

                // tweet_results が取得できない場合
                e.isNoValueForTweetResults() -> {
                    ExceptionToMessageConverter.Result.Dialog(
                        context.getString(
                            R.string.twitter_error_no_value_for_tweet_results,
                        ),
                    )
                }

                // API制限
                e.exceededRateLimitation() -> {
                    // Without a rate-limit status the message falls back to 60 minutes and 0
                    // seconds. For example, secondsUntilReset 125 gives 2 minutes and 5 seconds.
                    val toastMessage = run {
                        val rateLimitStatus = e.rateLimitStatus
                        var minutes = 60
                        var seconds = 0
                        if (rateLimitStatus != null) {
                            val secondsUntilReset = rateLimitStatus.secondsUntilReset
                            MyLog.d("showCommonTwitterErrorMessageToast, reset until[$secondsUntilReset]")
                            minutes = secondsUntilReset / 60
                            seconds = secondsUntilReset % 60
                        }
                        var message =
                            context.getString(
                                R.string.twitter_error_api_rate_limitation_with_reset_minutes,
                                minutes,
                                seconds,
                            )
                        // A negative value such as -30 yields 0 minutes and -30 seconds under
                        // Kotlin's truncating division, and this adds an English hint to check the
                        // phone's date and time.
                        if (rateLimitStatus != null && rateLimitStatus.secondsUntilReset < 0) {
                            message += "\nEnsure that the date and time set of your phone are correct."
                        }
                        message
                    }
                    ExceptionToMessageConverter.Result.Toast(toastMessage)
                }

                // リモート設定による API 制限
                e.isAPIRestrictedByRemoteConfig() -> {
                    // Supplies a short and a full text, and the consumer of the Result chooses
                    // which one to show.
                    ExceptionToMessageConverter.Result.SnackbarOrDialog(
                        context.getString(
                            R.string.twitter_error_api_restricted_by_remote_control_of_fennoria,
                        ),
                        context.getString(
                            R.string.twitter_error_api_restricted_by_remote_control_of_fennoria_full,
                        ),
                    )
                }

                // ネットワークエラー
                e.isCausedByNetworkIssue() -> {
                    ExceptionToMessageConverter.Result.Toast(
                        context.getString(
                            R.string.twitter_error_network_issue,
                        ),
                    )
                }

                // リソースが見つからない場合
                e.resourceNotFound() -> {
                    ExceptionToMessageConverter.Result.Toast(
                        context.getString(
                            R.string.twitter_error_resource_not_found,
                        ),
                    )
                }

                // エラーメッセージが返ってきている場合
                e.isErrorMessageAvailable() -> {
                    // A DM-permission error takes precedence and yields DMReauthDialog. Any other
                    // server message goes into a dialog built by makeTwitterExceptionReadableText
                    // around the generic failure text.
                    treatDirectMessageNotAllowedMessage(e)
                        ?: ExceptionToMessageConverter.Result.Dialog(
                            makeTwitterExceptionReadableText(
                                context.getString(R.string.common_failed_message),
                                e,
                            ),
                        )
                }

                else -> {
                    // Twitter exceptions that match none of the cases above go to the same shared
                    // conversion used when context or e is null.
                    CoroutineUtil.convertCommonExceptionToMessage(context, e)
                }
            }
        }
        return CoroutineUtil.convertCommonExceptionToMessage(context, e)
    }

    /**
     * DM へのアクセスが許可されていないエラーの場合は再認証ダイアログを返す。
     */
    private fun treatDirectMessageNotAllowedMessage(e: TwitterException): ExceptionToMessageConverter.Result? {
        // Matches a substring of the server's exact English wording, so if that wording differs
        // this returns null and the generic dialog is used instead.
        if (e.errorMessage.contains("This application is not allowed to access or delete your direct messages.")) {
            return ExceptionToMessageConverter.Result.DMReauthDialog(e.errorMessage)
        }
        return null
    }

    companion object {
        /**
         * Layout: message, then "[errorMessage]", then a "---" separator, then the full stack
         * trace at 80% size.
         */
        fun makeTwitterExceptionReadableText(
            message: String,
            twitterException: TwitterException,
        ): CharSequence {
            // Unlike the reauth text in convert, this adds the full stack trace rather than
            // toString, and it writes the bracketed errorMessage without a null check.
            return SpannableStringBuilder()
                .apply {
                    append(message)
                    append("\n[${twitterException.errorMessage}]")
                    append("\n---\n")
                    // エラー時のスタックトレースも表示する
                    appendWith(Log.getStackTraceString(twitterException))
                        .relativeSize(0.8f)
                }
        }
    }
}
