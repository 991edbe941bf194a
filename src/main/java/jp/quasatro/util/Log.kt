/*
 * Maps alternative method names onto MyLog, sometimes with a different level or format.
 * info(Throwable) logs at INFO with a stack trace, the notice forms add caller info, and
 * errorDetail and errorWithCaller do the same thing. MyLog skips this class when it looks for the
 * caller, so the reported caller is whoever called these methods.
 */
package jp.quasatro.util

/**
 * 以前の版の呼び出し元が使うログ出力。出力は MyLog が行う。
 */
object Log {

    @JvmStatic fun debug(msg: String?) = MyLog.debug(msg)
    @JvmStatic fun debugWithCaller(msg: String?) = MyLog.debugWithCaller(msg)
    @JvmStatic fun debugWithElapsed(msg: String?, start: Long) = MyLog.debugWithElapsedTime(msg, start)

    @JvmStatic fun info(msg: String?) = MyLog.info(msg)
    @JvmStatic fun info(tr: Throwable) = MyLog.i(tr.toString(), tr)
    @JvmStatic fun notice(msg: String?) = MyLog.notice(msg)
    @JvmStatic fun noticeWithElapsed(msg: String?, start: Long) = MyLog.iiWithElapsedTime(msg, start)

    @JvmStatic fun warn(msg: String?) = MyLog.warn(msg)
    @JvmStatic fun warnWithCaller(msg: String?) = MyLog.warnWithCaller(msg)

    @JvmStatic fun error(msg: String?) = MyLog.error(msg)
    @JvmStatic fun error(msg: String?, tr: Throwable) = MyLog.e(msg, tr)
    @JvmStatic fun errorDetail(msg: String?) = MyLog.errorWithCaller(msg)
    @JvmStatic fun errorWithCaller(msg: String?) = MyLog.errorWithCaller(msg)
    @JvmStatic fun logException(tr: Throwable) = MyLog.logException(tr)
}
