package com.fennoria.pf_tw.trend.repository

import com.fennoria.domain.Stats
import com.fennoria.pf_tw.trend.TwTrendFragment
import jp.quasatro.util.MyLog
import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.Location
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

class AvailablePlaceRepository(private val f: TwTrendFragment) {
    /**
     * Returns null when the cache file is missing or expired, or when any entry fails to parse, so
     * callers fetch from the API instead of using a partial list.
     */
    fun loadFromDisk(): ArrayList<Location>? {
        val jsonString = f.accountCacheFileDataStore.loadAsString(AVAILABLE_PLACE_CACHE_FILENAME)
            ?: // ファイルがない または 期限切れ
            return null.also {
                MyLog.dd("キャッシュファイルなしまたは期限切れ")
            }
        // キャッシュファイルがあり、時間内なら読み込む
        val availablePlaces = ArrayList<Location>()
        try {
            val json = JSONArray(jsonString)
            for (i in 0 until json.length()) {
                // Each array element is a raw JSON string, the same format loadFromDiskOrAPI
                // writes with getRawJSON.
                availablePlaces.add(TwitterObjectFactory.createLocation(json.getString(i)))
            }
        } catch (e: JSONException) {
            MyLog.e(e)
            return null
        } catch (e: TwitterException) {
            MyLog.e(e)
            return null
        }
        MyLog.dd("place cache file loaded, size[" + availablePlaces.size + "]")
        return availablePlaces
    }

    fun loadFromDiskOrAPI(twitter: Twitter): List<Location> {
        val resultFromDisk = loadFromDisk()
        if (resultFromDisk != null) {
            return resultFromDisk
        }
        // The cache is written only after the API call returns, and the API list itself is
        // returned rather than a copy read back from disk.
        return Stats.useNetworkConnectionNoSuspend {
            val resultFromAPI = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/available",
                "getAvailableTrends"
            ) {
                twitter.availableTrends
            }
            // 結果をキャッシュファイルに保存
            val jsonArray = JSONArray()
            for (location in resultFromAPI) {
                jsonArray.put(TwitterObjectFactory.getRawJSON(location))
            }
            f.accountCacheFileDataStore.saveAsString(AVAILABLE_PLACE_CACHE_FILENAME, jsonArray.toString())
            resultFromAPI
        }
    }


    companion object {
        private const val AVAILABLE_PLACE_CACHE_FILENAME = "available.json"
    }
}
