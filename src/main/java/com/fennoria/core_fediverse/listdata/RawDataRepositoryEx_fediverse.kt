/*
 * Batch-loads stored Mastodon and Misskey rows from the raw data store into an in-memory LruCache.
 * Each public function only binds a row type, its cache and its parser to the private loadRecords.
 * loadRecords walks the rows that loadRawJsonList hands back, caches each parsed record under its
 * record id and keeps the one whose id matches the target. Callers pass in the cache they read
 * from, so one call fills it for the neighbouring rows as well.
 */
package com.fennoria.core_fediverse.listdata

import androidx.collection.LruCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.RowType
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.mst_core.MisskeyObjectFactory
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Note
import misskey4j.entity.Notification

/**
 * Reads the stored rows of ids in one pass, puts every one into cache and returns the row of
 * targetId, or null when it is not stored. The Mastodon and Misskey forms of core_tw's
 * RawDataRepository.loadStatuses, which the timeline renderers use to fill the rows around the
 * one being drawn.
 */
private fun <T : Any> RawDataRepository.loadRecords(
    logger: MyLogger,
    rowType: RowType,
    targetId: String,
    ids: List<String>,
    cache: LruCache<String, T>,
    parse: (String) -> T,
): T? {
    val startMs = System.currentTimeMillis()
    // Written from inside the callback, so it must be a var captured by the lambda; it stays null
    // when no row comes back with targetId.
    var target: T? = null
    val numRead = loadRawJsonList(rowType, ids) { recordId, json ->
        val record = parse(json) ?: return@loadRawJsonList
        cache.put(recordId, record)
        // For ids [a, b, c] and targetId b, all three parsed rows go into the cache and b's row is
        // returned.
        if (recordId == targetId) {
            target = record
        }
    }
    // A missing target is only logged, with the read count against ids.size, and null goes back to
    // the caller.
    if (target == null) {
        logger.ww("$rowType not found... loaded[$numRead/${ids.size}], target[$targetId]")
    }
    logger.ddWithElapsedTime("load $rowType: elapsed[{elapsed}ms], loaded[$numRead/${ids.size}]", startMs)
    return target
}

/**
 * The parser lambda builds a new MastodonObjectFactory for each row it parses.
 */
fun RawDataRepository.loadMstStatuses(logger: MyLogger, statusId: String, ids: List<String>, statusCache: LruCache<String, Status>): Status? =
    loadRecords(logger, RowType.MST_STATUS, statusId, ids, statusCache) { MastodonObjectFactory(logger).createStatus(it) }

fun RawDataRepository.loadMkyNotes(logger: MyLogger, noteId: String, ids: List<String>, noteCache: LruCache<String, Note>): Note? =
    loadRecords(logger, RowType.MKY_NOTE, noteId, ids, noteCache) { MisskeyObjectFactory(logger).createNote(it) }

fun RawDataRepository.loadMkyFavorites(logger: MyLogger, favoriteId: String, ids: List<String>, favoriteCache: LruCache<String, IFavoritesResponse>): IFavoritesResponse? =
    loadRecords(logger, RowType.MKY_FAVORITE, favoriteId, ids, favoriteCache) { MisskeyObjectFactory(logger).createFavorite(it) }

fun RawDataRepository.loadMkyUserReactions(logger: MyLogger, reactionId: String, ids: List<String>, reactionCache: LruCache<String, UsersReactionsResponse>): UsersReactionsResponse? =
    loadRecords(logger, RowType.MKY_USER_REACTION, reactionId, ids, reactionCache) { MisskeyObjectFactory(logger).createUserReaction(it) }

fun RawDataRepository.loadMkyNotifications(logger: MyLogger, notificationId: String, ids: List<String>, notificationCache: LruCache<String, Notification>): Notification? =
    loadRecords(logger, RowType.MKY_NOTIFICATION, notificationId, ids, notificationCache) { MisskeyObjectFactory(logger).createNotification(it) }
