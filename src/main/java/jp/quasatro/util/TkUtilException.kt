package jp.quasatro.util

/**
 * ユーティリティの処理で起きた例外を包む例外。
 */
class TkUtilException(cause: Throwable?) : Exception(cause)
