@file:Suppress("UNCHECKED_CAST")

package jp.quasatro.util

import android.content.SharedPreferences
import com.fennoria.common.util.ConfigValue
import com.fennoria.common.util.ConfigValueKt

/*
 * ConfigValue の読み込み・保存を拡張関数として呼ぶためのもの。処理は com.fennoria.common.util.ConfigValueKt が行う。
 */

fun ConfigValue<Int>.loadIntValue(pref: SharedPreferences) {
    ConfigValueKt.loadIntValue(this, pref)
}

fun ConfigValue<Boolean>.loadBooleanValue(pref: SharedPreferences) {
    ConfigValueKt.loadBooleanValue(this, pref)
}

fun <T : String?> ConfigValue<T>.loadStringValue(pref: SharedPreferences) {
    ConfigValueKt.loadStringValue(this as ConfigValue<String>, pref)
}

fun <T : String?> ConfigValue<T>.loadStringValueN(pref: SharedPreferences) {
    ConfigValueKt.loadStringValueN(this as ConfigValue<String>, pref)
}

fun ConfigValue<Int>.loadIntValueFromStringField(pref: SharedPreferences) {
    ConfigValueKt.loadIntValueFromStringField(this, pref)
}

fun ConfigValue<Float>.loadFloatValueFromStringField(pref: SharedPreferences) {
    ConfigValueKt.loadFloatValueFromStringField(this, pref)
}

fun ConfigValue<Int>.saveIntValue(editor: SharedPreferences.Editor?) {
    ConfigValueKt.saveIntValue(this, editor)
}

fun ConfigValue<Int>.saveIntValueAsString(editor: SharedPreferences.Editor?) {
    ConfigValueKt.saveIntValueAsString(this, editor)
}

fun ConfigValue<Boolean>.saveBooleanValue(editor: SharedPreferences.Editor?) {
    ConfigValueKt.saveBooleanValue(this, editor)
}

fun <T : String?> ConfigValue<T>.saveStringValue(editor: SharedPreferences.Editor?) {
    ConfigValueKt.saveStringValue(this as ConfigValue<String>, editor)
}

fun <T : String?> ConfigValue<T>.saveStringValueN(editor: SharedPreferences.Editor?) {
    ConfigValueKt.saveStringValueN(this as ConfigValue<String>, editor)
}
