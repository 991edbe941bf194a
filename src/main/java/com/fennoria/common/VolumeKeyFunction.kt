/*
 * Maps stored integer settings to volume key actions. The numbers are persisted, so changing an
 * existing entry's value changes what saved settings mean.
 */
package com.fennoria.common

/**
 * ボリュームキーに割り当てる機能。value は設定値として保存する数値。
 */
enum class VolumeKeyFunction(val value: Int) {
    Volume(0),
    ScrollUp(1),
    ScrollDown(2),
    PrevTab(3),
    NextTab(4),
    AccountPrevious(5),
    AccountNext(6);

    companion object {
        /**
         * 未知の値や null は Volume(通常の音量操作)とする。
         */
        @JvmStatic
        fun fromInt(value: Int?): VolumeKeyFunction {
            return entries.firstOrNull { it.value == value } ?: Volume
        }
    }
}
