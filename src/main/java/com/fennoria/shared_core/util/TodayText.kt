/*
 * Wraps a day's date text, as yyyyMMdd from makeTodayText.
 */
package com.fennoria.shared_core.util

data class TodayText(val rawValue: String)
