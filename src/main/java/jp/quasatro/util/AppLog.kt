package jp.quasatro.util

import android.util.Log as AndroidLog

/**
 * 以前の版の呼び出し元が使うログ出力。出力は MyLog が行う。
 */
object AppLog {

    @JvmStatic fun verbose(msg: String?) = MyLog.verbose(msg)
    @JvmStatic fun detail(msg: String?) = MyLog.verbose(msg)
    @JvmStatic fun trace(msg: String?) = MyLog.trace(msg)

    @JvmStatic fun debug(msg: String?) = MyLog.dd(msg)
    @JvmStatic fun debugElapsed(msg: String?, start: Long) = MyLog.ddWithElapsedTime(msg, start)
    @JvmStatic fun debugThrowable(tr: Throwable) = MyLog.dd(AndroidLog.getStackTraceString(tr))
    @JvmStatic fun debugWithThrowable(msg: String?, tr: Throwable) = MyLog.dd(msg + "\n" + AndroidLog.getStackTraceString(tr))

    @JvmStatic fun info(msg: String?) = MyLog.ii(msg)
    @JvmStatic fun infoElapsed(msg: String?, start: Long) = MyLog.iiWithElapsedTime(msg, start)
    @JvmStatic fun infoException(tr: Throwable) = MyLog.i(tr.toString(), tr)
    @JvmStatic fun notice(msg: String?) = MyLog.notice(msg)
    @JvmStatic fun noticeElapsed(msg: String?, start: Long) = MyLog.iiWithElapsedTime(msg, start)

    @JvmStatic fun warn(msg: String?) = MyLog.ww(msg)
    @JvmStatic fun warnException(tr: Throwable) = MyLog.w(tr)

    @JvmStatic fun error(msg: String?) = MyLog.ee(msg)
    @JvmStatic fun error(tr: Throwable) = MyLog.ee(tr)
}
