package jp.quasatro.util

/**
 * 以前の版の呼び出し元が使うログ出力。出力は MyLog が行う。
 */
object DebugLog {

    @JvmStatic fun verbose(msg: String?) = MyLog.verbose(msg)

    @JvmStatic fun d(msg: String?) = MyLog.d(msg)
    @JvmStatic fun debug(msg: String?) = MyLog.dd(msg)
    @JvmStatic fun log(msg: String?) = MyLog.dd(msg)
    @JvmStatic fun log(msg: String?, start: Long) = MyLog.ddWithElapsedTime(msg, start)
    @JvmStatic fun log(tr: Throwable) = MyLog.ee(tr)

    @JvmStatic fun i(msg: String?) = MyLog.i(msg)
    @JvmStatic fun info(msg: String?) = MyLog.ii(msg)

    @JvmStatic fun w(msg: String?) = MyLog.w(msg)
    @JvmStatic fun warn(msg: String?) = MyLog.ww(msg)

    @JvmStatic fun e(msg: String?) = MyLog.e(msg)
    @JvmStatic fun e(tr: Throwable) = MyLog.e(tr)
    @JvmStatic fun error(msg: String?) = MyLog.ee(msg)
    @JvmStatic fun error(tr: Throwable) = MyLog.ee(tr)
    @JvmStatic fun logError(msg: String?) = MyLog.ee(msg)
    @JvmStatic fun logException(tr: Throwable) = MyLog.logException(tr)
}
