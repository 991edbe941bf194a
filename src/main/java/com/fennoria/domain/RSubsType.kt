/*
 * Persists one subscription state in shared preferences under the key "RSubsType". The companion's
 * value property reads and writes it through each entry's rawValue, so the raw strings must stay
 * stable.
 */
package com.fennoria.domain

import com.fennoria.common.util.PrefUtil

@Suppress("ClassName")
enum class RSubsType(val rawValue: String) {
    T1_無課金または対象外("nosubs"),
    T2_サブスク中("subs"),
    T3_あいことば認証済("fanbox");

    companion object {
        var value: RSubsType
            set(value) {
                val key = "RSubsType"
                with(PrefUtil.sharedPreferences.edit()) {
                    putString(key, value.rawValue)
                    apply()
                }
            }
            get() {
                val key = "RSubsType"
                // A missing key, a null result or a stored string that matches no entry all read
                // back as T1_無課金または対象外.
                val rawValue = PrefUtil.sharedPreferences.getString(key, T1_無課金または対象外.rawValue)
                return if (rawValue == null) {
                    T1_無課金または対象外
                } else {
                    RSubsType.entries.firstOrNull { it.rawValue == rawValue } ?: T1_無課金または対象外
                }
            }
    }
}
