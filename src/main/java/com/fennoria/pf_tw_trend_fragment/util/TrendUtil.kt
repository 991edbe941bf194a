/*
 * Removes trends that share a name, keeping the first one with each name and the original order.
 */
package com.fennoria.pf_tw_trend_fragment.util

import twitter4j.Trend

object TrendUtil {

    // 同名のトレンドを削除する
    fun removeDuplicatedTrends(trends: Array<Trend>): List<Trend> {
        val uniqueNames = mutableSetOf<String>()
        val result = mutableListOf<Trend>()
        for (trend in trends) {
            if (uniqueNames.contains(trend.name).not()) {
                uniqueNames.add(trend.name)
                result.add(trend)
            }
        }
        return result
    }
}
