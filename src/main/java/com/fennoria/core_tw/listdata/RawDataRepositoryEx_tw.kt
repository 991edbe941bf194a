/*
 * Adds readers to RawDataRepository that turn stored raw JSON back into twitter4j objects.
 * loadStatus and loadStatuses parse Status JSON and put the results into a status cache.
 * loadTweetWrapFromJson loads in stages, and each stage collects the IDs the next one needs: the
 * requested tweets, then the tweets they quote, retweet or reply to, then the authors of both
 * sets, and then their media. These maps are then combined into TweetWrap objects keyed by the
 * requested tweet IDs.
 */
package com.fennoria.core_tw.listdata

import android.annotation.SuppressLint
import androidx.collection.LruCache

import com.fennoria.core_tw.util.TwitterObjectFactory2
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.RowType
import com.fennoria.domain.TweetWrap
import com.fennoria.domain_tw.TwitterDBCache

import jp.quasatro.util.MyLogger

import twitter4j.Media
import twitter4j.MediaKey
import twitter4j.Tweet
import twitter4j.User2


/**
 * Reads one Status from its stored JSON, puts it in TwitterDBCache.sStatusCache and returns it; a
 * missing row or a parse exception is logged and gives null.
 */
fun RawDataRepository.loadStatus(logger: MyLogger, statusId: Long): twitter4j.Status? {
    val jsonStr = loadStatusJson(statusId)
    if (jsonStr != null) {
        try {
            val status = TwitterObjectFactory2.createStatus(jsonStr)

            logger.dd { "from db[${statusId}]" }
            TwitterDBCache.sStatusCache.put(statusId, status)
            return status
        } catch (e: Exception) {
            logger.e(e)
        }
    }

    logger.ww("status not found...[$statusId]")
    return null
}

/**
 * Loads every ID in one batch, caches each parsed Status in statusCache and returns the one whose
 * ID is statusId, or null when that row was not loaded.
 */
@SuppressLint("UseSparseArrays")
fun RawDataRepository.loadStatuses(
    logger: MyLogger,
    statusId: Long,
    ids: List<Long>,
    statusCache: LruCache<Long, twitter4j.Status>
): twitter4j.Status? {
    // read from db
    val startMs = System.currentTimeMillis()
    val idJsonMap = HashMap<Long, twitter4j.Status>(ids.size)
    // numRead is the count that loadRawJsonList returns, and it is used here only in the log
    // lines.
    val numRead = loadRawJsonList(RowType.STATUS, ids.map { it.toString() }) { recordId, json ->
        idJsonMap[recordId.toLong()] = TwitterObjectFactory2.createStatus(json)
    }

    // パースしたstatusオブジェクトをキャッシュに載せ直して返す
    var status: twitter4j.Status? = null
    for ((id, s) in idJsonMap) {
        statusCache.put(id, s)
        if (id == statusId) {
            status = s
        }
    }

    if (status == null) {
        logger.ww("status not found... loaded[$numRead/${ids.size}], target[$statusId]")
    }
    logger.ddWithElapsedTime("loadStatuses: elapsed[{elapsed}ms], loaded[$numRead/${ids.size}]", startMs)
    return status
}

/**
 * Calls the batch loader with a one-item list, so the result is null when the tweet is missing or
 * TweetWrap.fromTweet rejects it.
 */
fun RawDataRepository.loadTweetWrap(logger: MyLogger, statusId: Long): TweetWrap? {
    return loadTweetWrapFromJson(logger, listOf(statusId))[statusId]
}

fun RawDataRepository.loadTweetWrapFromJson(logger: MyLogger, tweetIds: List<Long>): HashMap<Long, TweetWrap> {
    val tweet0Map = HashMap<Long, Tweet>()
    loadRawJsonList(RowType.TW2_TWEET, tweetIds.map { it.toString() }) { tweetId, json ->
        tweet0Map[tweetId.toLong()] = TwitterObjectFactory2.createTweet(json)
    }
    logger.dd { "loaded tweet0Map size[${tweet0Map.size}]" }

    val relatedTweetIds = HashSet<Long>()
    for ((_, tweet) in tweet0Map) {
        tweet.quotedTweetId?.also { relatedTweetIds.add(it) }
        tweet.retweetId?.also { relatedTweetIds.add(it) }
        tweet.repliedToTweetId?.also { relatedTweetIds.add(it) }
    }
    val tweetMap = HashMap<Long, Tweet>()
    // Related tweets are fetched only one level deep: tweets they point to are not loaded, though
    // their authors and media are.
    loadRawJsonList(RowType.TW2_TWEET, relatedTweetIds.map { it.toString() }) { tweetId, json ->
        tweetMap[tweetId.toLong()] = TwitterObjectFactory2.createTweet(json)
    }
    logger.dd { "loaded tweetMap size[${tweetMap.size}]" }

    val userIds = HashSet<Long>()
    for ((_, tweet) in tweet0Map) {
        tweet.authorId?.also { userIds.add(it) }
    }
    for ((_, tweet) in tweetMap) {
        tweet.authorId?.also { userIds.add(it) }
    }
    val userMap = HashMap<Long, User2>()
    loadRawJsonList(RowType.TW2_USER, userIds.map { it.toString() }) { userId, json ->
        userMap[userId.toLong()] = TwitterObjectFactory2.createUser2(json)
    }
    logger.dd { "loaded userMap size[${userMap.size}]" }

    val mediaIds = HashSet<MediaKey>()
    for ((_, tweet) in tweet0Map) {
        tweet.mediaKeys?.also {
            mediaIds.addAll(it)
        }
    }
    for ((_, tweet) in tweetMap) {
        tweet.mediaKeys?.also {
            mediaIds.addAll(it)
        }
    }
    val mediaMap = HashMap<MediaKey, Media>()
    // Media rows are keyed by MediaKey.value, and each returned key is wrapped back into a
    // MediaKey for the map.
    loadRawJsonList(RowType.TW2_MEDIA, mediaIds.map { it.value }.toList()) { mediaId, json ->
        mediaMap[MediaKey(mediaId)] = TwitterObjectFactory2.createMedia(json)
    }
    logger.dd { "loaded mediaMap size[${mediaMap.size}]" }

    val latestMap = HashMap<Long, TweetWrap>()
    // Only the requested tweets become results; related tweets serve as lookup data, and any tweet
    // for which fromTweet returns null is dropped.
    for ((tweetId, tweet) in tweet0Map) {
        val tweetWrap = TweetWrap.fromTweet(
            tweet,
            userMap,
            mediaMap,
            tweetMap,
            emptyMap()
        )
        if (tweetWrap != null) {
            latestMap[tweetId] = tweetWrap
        }
    }
    logger.dd { "loaded tweetWrapMap size[${latestMap.size}]" }

    return latestMap
}
