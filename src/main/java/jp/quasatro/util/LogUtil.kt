/*
 * Maps alternative names onto MyLog. The one-letter methods log the message as it is, while debug,
 * info, warn and error add the caller's class, method and line. MyLog skips this class when
 * finding that caller.
 */
package jp.quasatro.util

/**
 * 以前の版の呼び出し元が使うログ出力。出力は MyLog が行う。
 */
object LogUtil {

    @JvmStatic fun verbose(msg: String?) = MyLog.verbose(msg)
    @JvmStatic fun trace(msg: String?) = MyLog.trace(msg)

    @JvmStatic fun d(msg: String?) = MyLog.d(msg)
    @JvmStatic fun debug(msg: String?) = MyLog.dd(msg)
    @JvmStatic fun elapsed(msg: String?, start: Long) = MyLog.ddWithElapsedTime(msg, start)

    @JvmStatic fun i(msg: String?) = MyLog.i(msg)
    @JvmStatic fun info(msg: String?) = MyLog.ii(msg)

    @JvmStatic fun w(tr: Throwable) = MyLog.w(tr)
    @JvmStatic fun warn(msg: String?) = MyLog.ww(msg)

    @JvmStatic fun e(tr: Throwable) = MyLog.e(tr)
    @JvmStatic fun error(tr: Throwable) = MyLog.ee(tr)
    @JvmStatic fun logException(tr: Throwable) = MyLog.logException(tr)
}
