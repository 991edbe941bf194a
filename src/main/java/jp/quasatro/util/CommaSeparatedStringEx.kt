package jp.quasatro.util

import java.text.NumberFormat

/*
 * 数値を3桁区切りの文字列にする。区切り文字は既定のロケールに従う。例: 1234567 → "1,234,567"
 */

val Int.toCommaSeparatedString: String
    get() = NumberFormat.getNumberInstance().format(this)

val Long.toCommaSeparatedString: String
    get() = NumberFormat.getNumberInstance().format(this)

/**
 * 数字だけの ID などを3桁区切りにする。Long として読めない文字列はそのまま返す。
 */
val String.toCommaSeparatedStringIfLong: String
    get() = this.toLongOrNull()?.toCommaSeparatedString ?: this

@JvmName("toCommaSeparatedStringOf")
fun Int.getToCommaSeparatedString(): String = toCommaSeparatedString

@JvmName("toCommaSeparatedStringOf")
fun Long.getToCommaSeparatedString(): String = toCommaSeparatedString

@JvmName("toCommaSeparatedStringIfLongOf")
fun String.getToCommaSeparatedStringIfLong(): String = toCommaSeparatedStringIfLong
