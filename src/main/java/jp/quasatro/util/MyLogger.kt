/*
 * Wraps MyLog and puts a fixed prefix in front of every message, between MyLog's caller prefix and
 * the text. Example: MyLogger(this) inside an ImageShrinker uses "[ImageShrinker]: ". The lambda
 * forms check isDebugEnabled first and call the string forms only when it is on, so otherwise
 * neither the message nor the caller prefix is built. MyLog skips this class when finding the
 * caller, so the reported caller is the code using the logger.
 */
package jp.quasatro.util

/**
 * 画面や処理ごとのプレフィックスを付けて MyLog に出力するロガー。
 *
 * ラムダを受け取る dd/d などは、デバッグモードが無効なときはメッセージを組み立てない。
 */
class MyLogger(private val tagPrefix: String = "") {

    /**
     * プレフィックスとして所有者のクラス名を使う。
     */
    constructor(owner: Any) : this("[${owner.javaClass.simpleName}]: ")

    /**
     * JvmName avoids a clash with the Java getter of getLogPrefix() below. Both return tagPrefix.
     */
    @get:JvmName("logPrefixValue")
    val logPrefix: String
        get() = tagPrefix

    fun getLogPrefix(): String = tagPrefix

    /**
     * Public because the public inline functions below read it, and Kotlin lets public inline
     * functions use only public members.
     */
    val isDebugEnabled: Boolean
        get() = TkConfig.debugMode

    // debug

    fun d(msg: String?) {
        // A null msg becomes "null" after the prefix, because concatenating null gives that text.
        MyLog.d(tagPrefix + msg)
    }

    inline fun d(block: () -> String) {
        if (isDebugEnabled) {
            d(block())
        }
    }

    fun dd(msg: String?) {
        MyLog.dd(tagPrefix + msg)
    }

    fun dd(prefix: String?, msg: String?) {
        // prefix goes between tagPrefix and msg; MyLog.dd then joins prefix and msg.
        MyLog.dd(tagPrefix + (prefix ?: ""), msg)
    }

    inline fun dd(block: () -> String) {
        if (isDebugEnabled) {
            dd(block())
        }
    }

    fun dWithElapsedTime(msg: String?, start: Long) {
        MyLog.dWithElapsedTime(tagPrefix + msg, start)
    }

    inline fun dWithElapsedTime(block: () -> String, start: Long) {
        if (isDebugEnabled) {
            dWithElapsedTime(block(), start)
        }
    }

    fun ddWithElapsedTime(msg: String?, start: Long) {
        MyLog.ddWithElapsedTime(tagPrefix + msg, start)
    }

    fun ddWithElapsedTime(prefix: String?, msg: String?, start: Long) {
        MyLog.ddWithElapsedTime(tagPrefix + (prefix ?: "") + msg, start)
    }

    inline fun ddWithElapsedTime(block: () -> String, start: Long) {
        if (isDebugEnabled) {
            ddWithElapsedTime(block(), start)
        }
    }

    /**
     * block を実行し、かかった時間を msg とともに出力して block の結果を返す。
     */
    inline fun <T> ddWithElapsedTime(msg: String, block: () -> T): T {
        // block runs whether or not debug mode is on; only the log line is gated, inside MyLog. If
        // block throws, nothing is logged. Example: msg "load" with a 120 ms block writes
        // "Caller.method(File.kt:N): [X]: load elapsed[120ms]".
        val start = System.currentTimeMillis()
        val result = block()
        ddWithElapsedTime("$msg elapsed[{elapsed}ms]", start)
        return result
    }

    // info

    fun i(msg: String?) {
        MyLog.i(tagPrefix + msg)
    }

    fun ii(msg: String?) {
        MyLog.ii(tagPrefix + msg)
    }

    fun iiWithElapsedTime(msg: String?, start: Long) {
        MyLog.iiWithElapsedTime(tagPrefix + msg, start)
    }

    // warn

    fun w(msg: String?) {
        MyLog.w(tagPrefix + msg)
    }

    fun w(tr: Throwable) {
        // The throwable goes through MyLog.w(msg, tr), so its stack trace is logged too.
        MyLog.w(tagPrefix + tr.toString(), tr)
    }

    fun ww(msg: String?) {
        MyLog.ww(tagPrefix + msg)
    }

    fun ww(tr: Throwable) {
        MyLog.ww(tagPrefix + tr.toString(), tr)
    }

    fun wwWithElapsedTime(msg: String?, start: Long) {
        MyLog.wwWithElapsedTime(tagPrefix + msg, start)
    }

    // error

    fun e(msg: String?) {
        MyLog.e(tagPrefix + msg)
    }

    fun e(tr: Throwable) {
        MyLog.e(tagPrefix + tr.toString(), tr)
    }

    fun ee(msg: String?) {
        MyLog.ee(tagPrefix + msg)
    }

    fun ee(tr: Throwable) {
        MyLog.ee(tagPrefix + tr.toString(), tr)
    }

    fun ee(msg: String?, tr: Throwable) {
        MyLog.ee(tagPrefix + msg, tr)
    }
}
