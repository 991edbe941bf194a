/*
 * Supplies an application Context by asking android.app.ActivityThread, through reflection, for
 * the current Application. It fails with IllegalStateException until that Application exists, and
 * reflection errors propagate as they are.
 */
package jp.quasatro.util

import android.app.Application
import android.content.Context

/**
 * Context を受け取らない処理のための、アプリケーションの Context。
 *
 * 実行中プロセスの Application を ActivityThread から取得する。
 */
object MyContext {

    /**
     * JvmName makes the Java getter applicationContext(), so it doesn't clash with getContext()
     * below.
     */
    @get:JvmName("applicationContext")
    @JvmStatic
    val context: Context
        get() = getContext()

    @JvmStatic
    fun getContext(): Context {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application?
            ?: throw IllegalStateException("application is not created yet")
        return application.applicationContext ?: application
    }
}
