/*
 * Forwards each call straight to the matching MyLog method. @JvmStatic lets Java code call them as
 * static methods.
 */
package jp.quasatro.log

import jp.quasatro.util.MyLog

/**
 * 以前の版の呼び出し元が使うログ出力。出力は MyLog が行う。
 */
object AppLog {

    @JvmStatic fun debug(msg: String?) = MyLog.dd(msg)
    @JvmStatic fun info(msg: String?) = MyLog.ii(msg)
    @JvmStatic fun warn(msg: String?) = MyLog.ww(msg)
    @JvmStatic fun error(msg: String?) = MyLog.ee(msg)
    @JvmStatic fun logException(tr: Throwable) = MyLog.logException(tr)
}
