/*
 * Turns a TwitterException into a Result that holds a message string and a ResultMode, which tells
 * the caller whether to show a toast, a plain dialog or a dialog that offers re-authorization.
 * convert checks the exception in a fixed order: authentication failure, rate limit, network
 * issue, missing resource, then an API error message. The first case that matches decides the text
 * and the mode. If the message is still null at the end, a generic failure text plus the exception
 * message is used and shown as a dialog.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.util.Log;

import com.fennoria.core.R;

import java.net.HttpURLConnection;

import jp.quasatro.util.MyLog;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public final class TwitterExceptionToMessageConverter {

    /**
     * Holds the readable-text helper so it can be reached both as an instance member and through
     * the static wrapper below.
     */
    public static final Companion Companion = new Companion();

    public enum ResultMode {
        Toast,
        Dialog,
        DialogWithDMReauth,
        DialogWithReauth,
    }

    public static final class Result {
        public String message;
        public ResultMode mode = ResultMode.Toast;
        
        public Result(String msg, ResultMode mode) {
            this.message = msg;
            this.mode = mode;
        }
    }

    public static final class Companion {
        public Companion() {}

        public final String makeTwitterExceptionReadableText(TwitterException twitterException) {
            // Builds "\n[error message]\n---\n" followed by the full stack trace, so callers can
            // append it straight after a localized sentence.
            String message = "\n[" + twitterException.getErrorMessage() + "]";
            message = message + "\n---\n";
            message = message + Log.getStackTraceString(twitterException);
            return message;
        }
    }

    public static final String makeTwitterExceptionReadableText(TwitterException te) {
        return Companion.makeTwitterExceptionReadableText(te);
    }

    public final Result convert(Context context, TwitterException te) {

        String message;

        // Starts as a Toast with no message. Branches that set only the message keep the Toast
        // mode, and a message still null at the end triggers the generic fallback.
        Result result = new Result(null, ResultMode.Toast);
        // With a null exception or context nothing is classified, and the fallback below builds
        // the text.
        if (te == null || context == null) {
            // NOP
        } else {
            MyLog.w("showCommonTwitterErrorMessageToast", te);

            // 認証エラー (エラーコード 32, 89)
            if ((te.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                    && ((te.getErrorCode() == 32) || (te.getErrorCode() == 89))) {

                // Only an HTTP 401 with error code 32 or 89 counts as an authentication failure.
                // The text adds the error message and the exception's toString, and the method
                // returns at once in the re-authorization dialog mode.
                message = context.getString(R.string.could_not_authenticate_you_re_authorize_confirm_message)
                        + "\n\n[" + te.getErrorMessage() + "]"
                        + "\n---\n" + te.toString();
                result.message = message;
                result.mode = ResultMode.DialogWithReauth;
                return result;
            } else if (te.exceededRateLimitation()) {
                // Used when no rate limit status is attached: 60 minutes and 0 seconds.
                int resetMinutes = 60;
                int resetMinutesNext = 0;
                RateLimitStatus rateLimitStatus = te.getRateLimitStatus();
                if (rateLimitStatus != null) {
                    int seconds = rateLimitStatus.getSecondsUntilReset();
                    MyLog.d("showCommonTwitterErrorMessageToast, reset until[" + seconds + "]");
                    // Splits the remaining seconds into minutes and leftover seconds for the
                    // format string, so 125 seconds gives 2 and 5.
                    resetMinutes = seconds / 60;
                    resetMinutesNext = seconds % 60;
                }

                message = context.getString(R.string.twitter_error_api_rate_limitation_with_reset_minutes, resetMinutes, resetMinutesNext);
                result.message = message;

                // A negative count of seconds, which also makes the minutes above negative, gets
                // an extra hint to check the device date and time.
                if (rateLimitStatus != null && rateLimitStatus.getSecondsUntilReset() < 0) {
                    message += "\n" + "Ensure that the date and time set of your phone are correct.";
                    result.message = message;
                }
            } else if (te.isCausedByNetworkIssue()) {
                // Network and not-found errors keep the Toast mode.
                result.message = context.getString(R.string.twitter_error_network_issue) +
                        makeTwitterExceptionReadableText(te);
            } else if (te.resourceNotFound()) {
                result.message = context.getString(R.string.twitter_error_resource_not_found);
            } else {
                // When no error message is available, this branch leaves the message null, so the
                // generic fallback applies.
                if (te.isErrorMessageAvailable()) {

                    // DMの非許可をメッセージでチェック
                    if (treatDirectMessageNotAllowedMessage(result, te)) {
                        // 処理完了
                        return result;
                    }

                    // Twitter APIエラー
                    result.message = context.getString(R.string.common_failed_message) +
                            makeTwitterExceptionReadableText(te);
                    result.mode = ResultMode.Dialog;
                }
            }
        }
        if (result.message == null) {
            // Falls back to a fixed English string when there is no context to load the localized
            // one.
            String failedMessage = context != null ? context.getString(R.string.common_failed_message) : null;
            result.message = failedMessage != null ? failedMessage : "Failed...";
            // The exception's own message is appended after a separator only when it is present.
            String exceptionMessage = te != null ? te.getMessage() : null;
            if (exceptionMessage != null) {
                result.message += "\n---\n" + exceptionMessage;
            }
            result.mode = ResultMode.Dialog;
        }
        return result;
    }

    private boolean treatDirectMessageNotAllowedMessage(Result result, TwitterException te) {
        String message = te.getErrorMessage();
        // Matches on a substring of the error message text, not on an error code, and only changes
        // the mode.
        if (message.contains("This application is not allowed to access or delete your direct messages.")) {
            // DMエラーの場合はDM用途用の確認メッセージにする
            result.mode = ResultMode.DialogWithDMReauth;
            return true;
        }

        return false; 
    }
}
