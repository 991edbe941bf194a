/*
 * Gives the default preferences either through the global application context or through a
 * caller's context. Only the overload that takes a context can return null.
 */
package com.fennoria.common.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import jp.quasatro.util.MyContext

/**
 * アプリの設定値を保存する SharedPreferences(デフォルトの SharedPreferences)を返す。
 */
object PrefUtil {

    /**
     * アプリケーションの Context から取得する。
     */
    @get:JvmName("sharedPreferencesOfApplication")
    @JvmStatic
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences()

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences {
        // Both overloads read the same default preferences file, so values written through one are
        // seen through the other.
        @Suppress("DEPRECATION")
        return PreferenceManager.getDefaultSharedPreferences(MyContext.getContext())
    }

    /**
     * context が null(Fragment が Activity から外れている場合など)のときは null を返す。
     */
    @JvmStatic
    fun getSharedPreferences(context: Context?): SharedPreferences? {
        context ?: return null
        @Suppress("DEPRECATION")
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
