/*
 * Gets trends for the fragment and prefers a cached JSON file over a network call. loadFromDisk
 * restores trends only when the cache file has content and the view model's elapsed time since the
 * last load is at most 900 seconds. loadFromAPI fetches trends for the saved WOEID through the
 * rate-limit wrapper. It then writes the raw JSON to the same cache file that loadFromDisk reads.
 * Both methods return null when they have no usable data.
 */
package com.fennoria.pf_tw_trend_fragment.repository

import com.fennoria.pf_tw_trend_fragment.TwTrendFragment
import twitter4j.Trends
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory

class TrendRepository(private val f: TwTrendFragment) {
    private val logger = f.logger

    fun loadFromDisk(): Trends? {
        val trendCacheFilename = f.trendCacheFilename
        if (trendCacheFilename != null) {
            logger.dd("file load start[$trendCacheFilename]")

            val dataStore = f.accountCacheFileDataStore
            val jsonStr = dataStore.loadAsString(trendCacheFilename)
            if (jsonStr != null) {
                f.pagerFragmentViewModel.apply {
                    // The file's modification time becomes lastLoadedTime, so the elapsed check
                    // below measures the age of the cache.
                    lastLoadedTime = dataStore.getLastModified(trendCacheFilename)!!
                }
            }

            // 最終読み込みからの経過時間の確認（単位は秒）
            val elapsed = f.pagerFragmentViewModel.elapsedSecSinceLastLoaded
            logger.dd("elapsed[${elapsed}sec]")
            // For example, a file written 600 seconds ago is parsed and returned. At 901 seconds
            // the method returns null, so the caller has to use the API.
            if (jsonStr != null && elapsed <= 900L) {
                // 15分以内ならキャッシュから復元する
                return TwitterObjectFactory.createTrends(jsonStr)
            }
        } else {
            logger.dd("invalid filename(WOEID不明 => install直後など)")
        }
        return null
    }

    fun loadFromAPI(twitter: Twitter): Trends? {
        //---------------------------------------------------------------------
        // ネットから取得
        //---------------------------------------------------------------------
        logger.dd("start")

        // ユーザが選択したWOEIDを取得する
        // WOEIDは地域情報のID (JapanとかTokyoとか)
        val selectedPlace = SelectedPlaceRepository().load()
        // Both the name and the WOEID must have been saved. If either is missing, no request is
        // made.
        return if (selectedPlace.name != null && selectedPlace.woeid != -1) {

            // The name is part of the rate-limit key, so each place gets its own key.
            val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/trends/" + selectedPlace.name,
                "getPlaceTrends"
            ) {
                twitter.getPlaceTrends(selectedPlace.woeid)
            }

            // 成功したらキャッシュファイルに保存
            val trendCacheFilename = f.trendCacheFilename
            if (trendCacheFilename != null) {
                // The raw JSON kept for the result is what createTrends parses back in
                // loadFromDisk.
                val jsonStr = TwitterObjectFactory.getRawJSON(result)
                f.accountCacheFileDataStore.saveAsString(trendCacheFilename, jsonStr!!)
            }

            // 成功時はここで戻る
            result
        } else {
            // place情報がまだセットされていない場合は取得しない
            logger.dd("no auth")
            null
        }
    }


}
