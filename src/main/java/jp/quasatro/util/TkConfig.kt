/*
 * Holds the debug flag in a ConfigValue keyed "DebugMode" with default false; debugMode and
 * getDebugMode both read its current value.
 */
package jp.quasatro.util

import com.fennoria.common.util.ConfigValue

/**
 * ライブラリ共通の設定値。
 *
 * デバッグモードの設定値は getDebugModeValue() で読み書きし、参照は debugMode で行う。
 */
object TkConfig {

    private val debugModeValue = ConfigValue(false, "DebugMode")

    @JvmStatic
    fun getDebugModeValue(): ConfigValue<Boolean> = debugModeValue

    /**
     * The JvmName annotations give Java callers isDebugMode and setDebugMode.
     */
    @get:JvmName("isDebugMode")
    @set:JvmName("setDebugMode")
    @JvmStatic
    var debugMode: Boolean
        get() = debugModeValue.value
        set(value) {
            debugModeValue.value = value
        }

    @JvmStatic
    fun getDebugMode(): Boolean = debugModeValue.value
}
