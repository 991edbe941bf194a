package com.fennoria.pf_tw.trend

import twitter4j.Trend

/**
 * A trend of the screen's previews: a name and a tweet volume (-1 hides the count).
 */
class FakeTrend(
    private val name: String,
    private val tweetVolume: Int,
) : Trend {
    override fun getName(): String = name
    override fun getURL(): String = "https://twitter.com/search?q=$name"
    override fun getQuery(): String = name
    override fun getTweetVolume(): Int = tweetVolume
}
