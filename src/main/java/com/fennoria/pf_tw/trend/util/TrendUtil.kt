/*
 * Returns the trends with repeated names dropped, in their original order.
 */
package com.fennoria.pf_tw.trend.util

import twitter4j.Trend

object TrendUtil {
    fun removeDuplicatedTrends(trends: Array<Trend>): List<Trend> {
        val names = mutableSetOf<String>()
        val trendList = mutableListOf<Trend>()
        for (trend in trends) {
            // Only the first trend with a given name is kept, so names [A, B, A] give [A, B].
            if (!names.contains(trend.name)) {
                names.add(trend.name)
                trendList.add(trend)
            }
        }
        return trendList
    }
}
