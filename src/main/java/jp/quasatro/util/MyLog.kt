/*
 * Writes every message to logcat under one fixed tag, through a single println. Caller-tagged
 * forms build their prefix by walking a fresh stack trace and skipping frames of the classes in
 * loggerClassNames. Because of that, calls through Log, LogUtil, Logger and MyLogger report the
 * code that called them. In the elapsed forms, the time text is built first and the caller prefix
 * is put in front of it.
 */
package jp.quasatro.util

import android.util.Log

/**
 * アプリ共通のログ出力。
 *
 * d/i/w/e はメッセージをそのまま出力し、dd/ii/ww/ee は呼び出し元のクラス名・メソッド名・行番号を
 * 先頭に付けて出力する。デバッグ・詳細レベルは TkConfig.debugMode が有効なときだけ出力する。
 * xxWithElapsedTime はメッセージ中の "{elapsed}" を開始時刻からの経過ミリ秒に置き換える。
 */
object MyLog {

    const val TAG = "FennoRia"

    private const val ELAPSED_PLACEHOLDER = "{elapsed}"

    /**
     * 呼び出し元の判定で読み飛ばすログ用クラス。
     */
    private val loggerClassNames = setOf(
        "jp.quasatro.util.MyLog",
        "jp.quasatro.util.MyLogger",
        "jp.quasatro.util.Logger",
        "jp.quasatro.util.AppLog",
        "jp.quasatro.util.DebugLog",
        "jp.quasatro.util.Log",
        "jp.quasatro.util.LogUtil",
        "jp.quasatro.log.AppLog",
    )

    /**
     * substringBefore('$') maps nested, companion and lambda classes such as
     * "jp.quasatro.util.MyLogger$Companion" to their outer name, so their frames are skipped too.
     * Only exact names in the set match, so another logging class is skipped only once it is added
     * there.
     */
    private fun isLoggerFrame(element: StackTraceElement): Boolean {
        return element.className.substringBefore('$') in loggerClassNames
    }

    /**
     * ログ用クラスを除いたスタックを返す。先頭がログを出力したメソッド、次がその呼び出し元。
     */
    private fun callerFrames(): List<StackTraceElement> {
        // The first frames are this method and the MyLog methods that called it. dropWhile removes
        // those and any wrapper frames, then stops at the first other class, so a logger class
        // deeper in the stack is kept.
        return Throwable().stackTrace.dropWhile { isLoggerFrame(it) }
    }

    private fun callerInfo(): String {
        // If nothing is left after dropping, the prefix is empty and the line starts with ": ".
        val element = callerFrames().firstOrNull() ?: return ""
        val simpleClassName = element.className.substringAfterLast('.')
        return "$simpleClassName.${element.methodName}(${element.fileName}:${element.lineNumber})"
    }

    /**
     * A null msg appears as "null" after the prefix.
     */
    private fun withCaller(msg: String?): String = callerInfo() + ": " + msg

    private fun withElapsed(msg: String?, start: Long): String {
        // start must be a System.currentTimeMillis value; a value from another clock gives a
        // meaningless difference.
        val elapsed = System.currentTimeMillis() - start
        val text = msg ?: "null"
        // Every occurrence of the placeholder is replaced; without one, the time is appended.
        // Example: 300 ms after start, "step {elapsed}" becomes "step 300" and "step" becomes
        // "step elapsed[300ms]".
        return if (text.contains(ELAPSED_PLACEHOLDER)) {
            text.replace(ELAPSED_PLACEHOLDER, elapsed.toString())
        } else {
            "$text elapsed[${elapsed}ms]"
        }
    }

    /**
     * Read on every call, so a change to TkConfig.debugMode takes effect on the next log line.
     */
    private val isDebug: Boolean
        get() = TkConfig.debugMode

    // ----------------------------------------
    // 呼び出し元情報

    /**
     * ログ出力を行っているメソッドの、さらに呼び出し元のメソッド名。
     */
    @get:JvmName("callerMethodNameOfCaller")
    @JvmStatic
    val callerMethodName: String
        get() = callerFrames().getOrNull(1)?.methodName ?: ""

    /**
     * After dropping, index 0 is the method that asked and index 1 is its caller; a shorter stack
     * gives "". The property above returns the same value. It is renamed for Java because its
     * default getter name would clash with this method.
     */
    @JvmStatic
    fun getCallerMethodName(): String {
        return callerFrames().getOrNull(1)?.methodName ?: ""
    }

    /**
     * ログ出力を行っているメソッドの、さらに呼び出し元のクラス名(パッケージ名なし)。
     */
    @JvmStatic
    fun getCallerClassName(): String {
        // Uses the same frame as getCallerMethodName. The package is cut at the last dot, while a
        // nested class keeps its "$" suffix.
        return callerFrames().getOrNull(1)?.className?.substringAfterLast('.') ?: ""
    }

    /**
     * ログファイルとして保持しているファイル名の一覧。ログは logcat にのみ出力するため保持するファイルはない。
     */
    @JvmStatic
    fun getKeepLogFiles(): List<String> = emptyList()

    // ----------------------------------------
    // 出力

    private fun println(priority: Int, msg: String?, tr: Throwable? = null) {
        // Only DEBUG and VERBOSE are gated; INFO, WARN and ERROR always go out. Any caller prefix
        // from withCaller is already built when this check runs, so a gated call still pays for
        // the stack walk.
        if ((priority == Log.DEBUG || priority == Log.VERBOSE) && !isDebug) {
            return
        }
        // With a throwable, a null msg becomes empty and the stack trace follows on the next line.
        // Without one, null is written as "null". Log.getStackTraceString returns an empty string
        // when the cause chain contains an UnknownHostException.
        val text = if (tr != null) (msg ?: "") + "\n" + Log.getStackTraceString(tr) else msg ?: "null"
        // Log here is android.util.Log, because an explicit import outranks the Log object in this
        // package.
        Log.println(priority, TAG, text)
    }

    // verbose

    @JvmStatic
    fun v(msg: String?) = println(Log.VERBOSE, msg)

    @JvmStatic
    fun verbose(msg: String?) = println(Log.VERBOSE, msg)

    @JvmStatic
    fun trace(msg: String?) = println(Log.VERBOSE, withCaller(msg))

    // debug

    @JvmStatic
    fun d(msg: String?) = println(Log.DEBUG, msg)

    @JvmStatic
    fun dd(msg: String?) = println(Log.DEBUG, withCaller(msg))

    @JvmStatic
    fun dd(prefix: String?, msg: String?) = println(Log.DEBUG, withCaller((prefix ?: "") + msg))

    /**
     * Gives the same output as dd(msg).
     */
    @JvmStatic
    fun ddWIN(msg: String?) = println(Log.DEBUG, withCaller(msg))

    @JvmStatic
    fun debug(msg: String?) = println(Log.DEBUG, msg)

    @JvmStatic
    fun debugWithCaller(msg: String?) = println(Log.DEBUG, withCaller(msg))

    @JvmStatic
    fun dWithElapsedTime(msg: String?, start: Long) = println(Log.DEBUG, withElapsed(msg, start))

    @JvmStatic
    fun ddWithElapsedTime(msg: String?, start: Long) = println(Log.DEBUG, withCaller(withElapsed(msg, start)))

    @JvmStatic
    fun debugWithElapsedTime(msg: String?, start: Long) = println(Log.DEBUG, withElapsed(msg, start))

    // info

    @JvmStatic
    fun i(msg: String?) = println(Log.INFO, msg)

    @JvmStatic
    fun i(msg: String?, tr: Throwable) = println(Log.INFO, msg, tr)

    @JvmStatic
    fun ii(msg: String?) = println(Log.INFO, withCaller(msg))

    @JvmStatic
    fun ii(prefix: String?, msg: String?) = println(Log.INFO, withCaller((prefix ?: "") + msg))

    @JvmStatic
    fun info(msg: String?) = println(Log.INFO, msg)

    @JvmStatic
    fun infoWithCaller(msg: String?) = println(Log.INFO, withCaller(msg))

    /**
     * Logs at INFO with the caller prefix, like ii.
     */
    @JvmStatic
    fun notice(msg: String?) = println(Log.INFO, withCaller(msg))

    @JvmStatic
    fun iWithElapsedTime(msg: String?, start: Long) = println(Log.INFO, withElapsed(msg, start))

    @JvmStatic
    fun iiWithElapsedTime(msg: String?, start: Long) = println(Log.INFO, withCaller(withElapsed(msg, start)))

    // warn

    @JvmStatic
    fun w(msg: String?) = println(Log.WARN, msg)

    /**
     * tr.toString() gives the class name and message; println adds the full trace after it.
     */
    @JvmStatic
    fun w(tr: Throwable) = println(Log.WARN, tr.toString(), tr)

    @JvmStatic
    fun w(msg: String?, tr: Throwable) = println(Log.WARN, msg, tr)

    @JvmStatic
    fun ww(msg: String?) = println(Log.WARN, withCaller(msg))

    @JvmStatic
    fun ww(prefix: String?, msg: String?) = println(Log.WARN, withCaller((prefix ?: "") + msg))

    @JvmStatic
    fun ww(msg: String?, tr: Throwable) = println(Log.WARN, withCaller(msg), tr)

    @JvmStatic
    fun warn(msg: String?) = println(Log.WARN, msg)

    @JvmStatic
    fun warnWithCaller(msg: String?) = println(Log.WARN, withCaller(msg))

    @JvmStatic
    fun wWithElapsedTime(msg: String?, start: Long) = println(Log.WARN, withElapsed(msg, start))

    @JvmStatic
    fun wwWithElapsedTime(msg: String?, start: Long) = println(Log.WARN, withCaller(withElapsed(msg, start)))

    // error

    @JvmStatic
    fun e(msg: String?) = println(Log.ERROR, msg)

    @JvmStatic
    fun e(tr: Throwable) = println(Log.ERROR, tr.toString(), tr)

    @JvmStatic
    fun e(msg: String?, tr: Throwable) = println(Log.ERROR, msg, tr)

    @JvmStatic
    fun ee(msg: String?) = println(Log.ERROR, withCaller(msg))

    @JvmStatic
    fun ee(prefix: String?, msg: String?) = println(Log.ERROR, withCaller((prefix ?: "") + msg))

    /**
     * Puts the caller prefix before tr.toString(), then the stack trace. logException below writes
     * the same.
     */
    @JvmStatic
    fun ee(tr: Throwable) = println(Log.ERROR, withCaller(tr.toString()), tr)

    @JvmStatic
    fun ee(msg: String?, tr: Throwable) = println(Log.ERROR, withCaller(msg), tr)

    @JvmStatic
    fun error(msg: String?) = println(Log.ERROR, msg)

    @JvmStatic
    fun error(tr: Throwable) = println(Log.ERROR, tr.toString(), tr)

    @JvmStatic
    fun errorWithCaller(msg: String?) = println(Log.ERROR, withCaller(msg))

    @JvmStatic
    fun exception(msg: String?, tr: Throwable) = println(Log.ERROR, withCaller(msg), tr)

    @JvmStatic
    fun logException(tr: Throwable) = println(Log.ERROR, withCaller(tr.toString()), tr)

    /**
     * Writes to logcat at ERROR without a caller prefix, the same as e(tr).
     */
    @JvmStatic
    fun printStackTrace(tr: Throwable) = println(Log.ERROR, tr.toString(), tr)

    // ----------------------------------------

    /**
     * logcat の1行の長さ制限を超える長い文字列を、size 文字ずつに分けて output に渡す。
     */
    @JvmStatic
    fun splitDump(text: String, size: Int, output: (String) -> Unit) {
        // size must be positive; with 0, start never advances. Example: a 10-character text with
        // size 4 is passed on as characters 0-3, 4-7 and 8-9, and an empty text calls output zero
        // times. Splitting is by UTF-16 char, so a surrogate pair can be cut across two pieces.
        var start = 0
        while (start < text.length) {
            val end = minOf(start + size, text.length)
            output(text.substring(start, end))
            start = end
        }
    }
}
