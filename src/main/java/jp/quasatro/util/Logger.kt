/*
 * Offers many names for the same MyLog calls, grouped by level. Several names share one target:
 * warning, caution and warn all reach MyLog.ww, and error, alert and report all reach MyLog.ee.
 * Most long names go to the caller-tagged MyLog methods (dd, ii, ww, ee) and the one-letter names
 * to the plain ones, so the same message differs only in that prefix. MyLog skips this class when
 * finding the caller.
 */
package jp.quasatro.util

import android.util.Log as AndroidLog

/**
 * 以前の版の呼び出し元が使うログ出力。出力は MyLog が行う。
 * xxxElapsed などの時刻を受け取るものは、メッセージ中の "{elapsed}" を経過ミリ秒に置き換える。
 */
object Logger {

    @JvmStatic fun v(msg: String?) = MyLog.v(msg)
    @JvmStatic fun verbose(msg: String?) = MyLog.verbose(msg)
    @JvmStatic fun trace(msg: String?) = MyLog.trace(msg)

    @JvmStatic fun d(msg: String?) = MyLog.d(msg)
    @JvmStatic fun debug(msg: String?) = MyLog.dd(msg)
    /**
     * start must be a System.currentTimeMillis value taken earlier, because MyLog subtracts it
     * from the current time.
     */
    @JvmStatic fun debug(msg: String?, start: Long) = MyLog.ddWithElapsedTime(msg, start)
    /**
     * Only tr.toString() is logged, without the stack trace.
     */
    @JvmStatic fun debug(tr: Throwable) = MyLog.dd(tr.toString())
    @JvmStatic fun debugElapsed(msg: String?, start: Long) = MyLog.ddWithElapsedTime(msg, start)
    @JvmStatic fun debugWithElapsedTime(msg: String?, start: Long) = MyLog.debugWithElapsedTime(msg, start)
    @JvmStatic fun t(msg: String?, start: Long) = MyLog.ddWithElapsedTime(msg, start)
    @JvmStatic fun logElapsed(msg: String?, start: Long) = MyLog.dWithElapsedTime(msg, start)
    /**
     * These log at DEBUG, so the whole stack trace is dropped when debug mode is off. The warn and
     * error Throwable forms log at all times.
     */
    @JvmStatic fun debugException(tr: Throwable) = MyLog.dd(AndroidLog.getStackTraceString(tr))
    /**
     * A null msg is written as the text "null" before the trace.
     */
    @JvmStatic fun debugException(msg: String?, tr: Throwable) = MyLog.dd(msg + "\n" + AndroidLog.getStackTraceString(tr))

    @JvmStatic fun i(msg: String?) = MyLog.i(msg)
    @JvmStatic fun info(msg: String?) = MyLog.ii(msg)
    @JvmStatic fun info(msg: String?, start: Long) = MyLog.iiWithElapsedTime(msg, start)
    @JvmStatic fun infoElapsed(msg: String?, start: Long) = MyLog.iiWithElapsedTime(msg, start)
    @JvmStatic fun infoException(tr: Throwable) = MyLog.i(tr.toString(), tr)
    @JvmStatic fun notice(msg: String?) = MyLog.notice(msg)
    @JvmStatic fun noticeElapsed(msg: String?, start: Long) = MyLog.iiWithElapsedTime(msg, start)

    @JvmStatic fun w(msg: String?) = MyLog.w(msg)
    @JvmStatic fun w(msg: String?, start: Long) = MyLog.wWithElapsedTime(msg, start)
    @JvmStatic fun warn(msg: String?) = MyLog.ww(msg)
    @JvmStatic fun warn(msg: String?, start: Long) = MyLog.wwWithElapsedTime(msg, start)
    @JvmStatic fun warn(tr: Throwable) = MyLog.w(tr)
    @JvmStatic fun warning(msg: String?) = MyLog.ww(msg)
    @JvmStatic fun caution(msg: String?) = MyLog.ww(msg)
    @JvmStatic fun warnWithCause(msg: String?, tr: Throwable) = MyLog.ww(msg, tr)

    @JvmStatic fun e(msg: String?) = MyLog.e(msg)
    @JvmStatic fun e(tr: Throwable) = MyLog.e(tr)
    @JvmStatic fun error(msg: String?) = MyLog.ee(msg)
    @JvmStatic fun error(tr: Throwable) = MyLog.ee(tr)
    @JvmStatic fun alert(msg: String?) = MyLog.ee(msg)
    @JvmStatic fun exception(tr: Throwable) = MyLog.logException(tr)
    @JvmStatic fun logException(tr: Throwable) = MyLog.logException(tr)
    @JvmStatic fun report(tr: Throwable) = MyLog.ee(tr)
}
