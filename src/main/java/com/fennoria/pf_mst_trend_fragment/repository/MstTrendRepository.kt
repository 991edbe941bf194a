/*
 * Fetches Mastodon trending tags for a fragment's account, caches their raw JSON in a per-account
 * file, and reads that cache back while it is fresh. loadFromAPI picks the newer trends-tags
 * endpoint or the older trends endpoint from the instance version saved on disk. It runs the
 * request inside the view model's rate-limit wrapper, collects each JSON payload into an array,
 * and then writes that array out. loadFromDisk reads the file, records its modification time as
 * the last loaded time, and parses it only within fifteen minutes. The cache name, store, view
 * model and logger all come from the fragment.
 */
package com.fennoria.pf_mst_trend_fragment.repository

import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.pf_mst_trend_fragment.MstTrendFragment
import com.fennoria.shared_core.loadMstInstanceInfoFromFile
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.getVersionLong

import mastodon4j.MastodonClient
import mastodon4j.api.entity.Tag

import org.json.JSONArray
import org.json.JSONObject

class MstTrendRepository(
    private val f: MstTrendFragment
) {

    private val logger = f.logger

    suspend fun loadFromAPI(mstClient: MastodonClient): List<Tag> {
        logger.dd("start")
        val cacheFilename = f.trendCacheFilename

        // The doOnJson callback fills this array while execute runs, so it must exist before the
        // request; it is saved only after the wrapper returns.
        val records = JSONArray()
        val remoteTags = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
            "/m/trends/tags",
            "getTrendsTags"
        ) {
            // ホストバージョンに応じて取得のAPIを変える
            val instanceMeta = loadMstInstanceInfoFromFile(f.tabAccountIdWIN.instanceName, logger)
            val host3_5 = Mastodon4jUtil.getInstanceVersionLong("3.5.0")
            // With no stored instance info, the older endpoint is used; a 3.4 host also compares
            // below 3.5.0 and falls to getTrends.
            val isNewAPI = if (instanceMeta != null) {
                val instanceVersion = instanceMeta.getVersionLong()
                instanceVersion >= host3_5
            } else {
                // インスタンス情報がない場合
                false
            }

            val tags = (if (isNewAPI) {
                // 3.5.0 またはそれ以降
                mstClient.trends.getTrendsTags()
            } else {
                // 3.5.0より前
                mstClient.trends.getTrends()
            })
                .doOnJson { json, _ ->
                    val obj = JSONObject(json)
                    // Each payload is parsed as a JSON object and appended; a payload that is not
                    // an object makes the JSONObject constructor throw.
                    records.put(obj)
                }
                .execute()

            tags
        }

        val accountCacheFileDataStore = f.accountCacheFileDataStore
        // The file is overwritten only after a fetch returns, so a request that throws leaves the
        // previous cache in place.
        accountCacheFileDataStore.saveAsString(cacheFilename, records.toString())

        return remoteTags
    }

    fun loadFromDisk(): List<Tag>? {
        val cacheFilename = f.trendCacheFilename
        logger.dd("file load start[$cacheFilename]")
        var cacheJson: String? = null
        val accountCacheFileDataStore = f.accountCacheFileDataStore
        cacheJson = accountCacheFileDataStore.loadAsString(cacheFilename)
        // The non-null assertion below relies on a file that just loaded having a modification
        // time.
        if (cacheJson != null) {
            // 前回の最終更新時刻を保存
            f.pagerFragmentViewModel.setLastLoadedTime(
                accountCacheFileDataStore.getLastModified(cacheFilename)!!
            )
        }

        // キャッシュ再利用経過時間チェック
        val elapsedSec = f.pagerFragmentViewModel.getElapsedSecSinceLastLoaded()
        logger.dd("elapsed[${elapsedSec}sec]")

        // With no file, the last loaded time is not updated here and null is returned whatever the
        // elapsed time.
        if (cacheJson != null) {
            // The bound is inclusive: at 900 seconds the cached tags are returned, and at 901 the
            // caller gets null.
            if (elapsedSec <= 15 * 60) { // 15 min
                val tagList = MastodonObjectFactory(logger).createTags(cacheJson)
                return tagList
            }
        }
        return null
    }
}
