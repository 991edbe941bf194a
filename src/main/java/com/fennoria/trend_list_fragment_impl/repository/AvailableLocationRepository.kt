/*
 * Supplies the list of locations that have trends, reading it from a per-account cache file when a
 * fresh one exists and otherwise fetching it from Twitter and writing it back. loadAndDump calls
 * loadFromCacheFile first and goes to the network only when that returns null. When it does, it
 * records an analytics event, calls the API and stores the raw JSON of each item as one string in
 * a JSON array. loadFromCacheFile parses that same layout back one array element at a time, so the
 * two methods must agree on it.
 */
package com.fennoria.trend_list_fragment_impl.repository

import com.fennoria.domain.Stats
import com.fennoria.trend_list_fragment_impl.TrendFragment

import java.util.ArrayList

import jp.quasatro.util.MyLog

import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

object AvailableLocationRepository {

    private const val AVAILABLE_LOCATION_CACHE_FILENAME = "available.json"

    @Throws(TwitterException::class)
    fun loadAndDump(f: TrendFragment, twitter: Twitter): List<Location> {
        // A non-null result, even an empty list, is returned as is and skips the network call.
        val resultList = loadFromCacheFile(f)
        if (resultList != null) {
            return resultList
        }
        return Stats.useNetworkConnectionNoSuspend {
            f.firebaseAnalytics.selectItem("/twitter/available", f.requireContext())
            @Suppress("UNCHECKED_CAST")
            val list = f.lastTwitterRequestDelegate.withProfile("getAvailableTrends") { // function name
                twitter.availableTrends
            } as ResponseList<Location>
            val jsonArray = JSONArray()
            // Each array element is one Location's raw JSON held as a string, which
            // loadFromCacheFile later reads back with getString and createLocation.
            list.forEach { item ->
                jsonArray.put(TwitterObjectFactory.getRawJSON(item))
            }
            // The cache is written before the list is returned, so the next call within the age
            // limit is served from the file.
            f.dumpTabAccountCacheFile(f.requireActivity(), AVAILABLE_LOCATION_CACHE_FILENAME, jsonArray.toString())
            list
        }
    }

    fun loadFromCacheFile(f: TrendFragment): ArrayList<Location>? {
        // The age limit passed is 60*60*48 = 172800, which the inline comment labels 48 hours; a
        // null file sends the caller to the network.
        val file = f.getTabAccountCacheFileNotExpiredOrDelete(AVAILABLE_LOCATION_CACHE_FILENAME, 60 * 60 * 48L /*48 Hours*/)
        if (file == null || !file.exists()) {
            MyLog.dd("file not found")
            return null
        }
        return Stats.useLocalAccessingFilesNoSuspend Lambda@{
            val locationListJson = f.loadTabAccountCacheFile(AVAILABLE_LOCATION_CACHE_FILENAME)
            if (locationListJson == null) {
                MyLog.dd("location file load error")
                return@Lambda null
            }
            val returnList = ArrayList<Location>()
            try {
                val array = JSONArray(locationListJson)
                for (idx in 0 until array.length()) {
                    returnList.add(TwitterObjectFactory.createLocation(array.getString(idx)))
                }
            } catch (e: JSONException) {
                MyLog.e(e)
                return@Lambda null
            } catch (e: TwitterException) {
                MyLog.e(e)
                return@Lambda null
            }
            
            MyLog.dd("location cache file loaded, size[${returnList.size}]")
            returnList
        }
    }
}
