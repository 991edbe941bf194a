/*
 * Predicates that classify a TwitterException by status code, error code or message text, so
 * callers can choose how to react; the only side effect is a log line.
 */
package com.fennoria.core_tw.util

import jp.quasatro.util.MyLog
import twitter4j.TwitterException

fun TwitterException.isAuthenticationIssue(): Boolean {
    // 認証エラー（トークン無効など）
    if (statusCode == 401 && (errorCode == 32 || errorCode == 89)) {
        return true
    }

    MyLog.ii("isAuthenticateIssue: message[$message]")
    if (statusCode == 401 && errorCode == -1 && message?.contains("\"title\": \"Unauthorized\"") == true) {
        return true
    }

    return false
}

fun TwitterException.isNoValueForTweetResults(): Boolean {
    // A null message counts as no match.
    val messageStr = message ?: ""
    return messageStr.contains("No value for tweet_results")
}

// リモート設定による API 制限
fun TwitterException.isAPIRestrictedByRemoteConfig(): Boolean {
    return statusCode == 1429 // 制限中
}
