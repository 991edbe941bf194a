/*
 * Routes raw JSON loads, saves and deletes between the SQLite raw data store and the Realm store,
 * and parses the JSON into Twitter, Mastodon and Misskey objects. realmDidOf makes the choice per
 * did, so most methods split their ids or branch on it before calling either store. Typed single
 * loads all go through loadAndParse, which reads JSON with loadJsonOf, parses it and fills the
 * given cache; batch loads go through loadRawJsonList, which hands each found row to a callback
 * and returns how many were found. The setting is read on every call, so changing it switches
 * where later calls go.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import androidx.collection.LruCache
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_util.RealmRawDataStore
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.mst_core.MisskeyObjectFactory
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * The raw JSON of loaded items, kept in the SQLite raw data store (raw_data.db) under (row type,
 * did), or in the Realm store when the raw data store type setting says so. Loads parse the JSON on demand; a parse failure is logged and reads as not found. Parsed
 * statuses, DM events, toots and notes are also put into DBCache.
 */
class RawDataRepositoryImpl(private val context: Context, private val logger: MyLogger) : RawDataRepository, KoinComponent {

    /**
     * The secondary constructor builds its logger from an empty string.
     */
    constructor(context: Context) : this(context, MyLogger(""))

    /**
     * Created on first use and then reused by every call on this instance.
     */
    private val sqliteRawDataStore by lazy { SQLiteRawDataStore(logger) }

    /**
     * With the raw data store type setting on Realm (DBConfig, read on each call as the older
     * db.RawDataRepositoryImpl and RawDataWrapper read it) rows go to the Realm store, which keeps
     * numeric dids only: string ids (Misskey's, Bluesky's) stay in SQLite.
     */
    private val realmRawDataStore: RealmRawDataStore by inject { parametersOf(logger) }

    /**
     * For example, with the setting on Realm, "12345" gives 12345 and "9abc" gives null; with any
     * other setting every did gives null, so the row stays in SQLite.
     */
    private fun realmDidOf(did: String): Long? =
        if (DBConfig.rawDataStoreType == RawDataStoreType.Realm) did.toLongOrNull() else null

    // -------------------------------------------------------------------------------------
    // any row type

    override fun loadJsonOf(did: String, rowType: RowType): String? {
        // A did that qualifies for Realm is read only from Realm, with no fallback to SQLite.
        realmDidOf(did)?.let { return realmRawDataStore.loadRawJson(context, rowType, it) }
        return sqliteRawDataStore.loadRawJson(context, rowType, did)
    }

    override fun loadRawJsonList(rowType: RowType, ids: List<String>, storeLogic: (did: String, json: String) -> Unit): Int {
        // For example, with the setting on Realm, ids "1" and "a2" send "1" to Realm and "a2" to
        // SQLite; the result is the sum of the rows found in each.
        val (realmIds, sqliteIds) = ids.partition { realmDidOf(it) != null }
        val realmCount = realmIds.count { did ->
            try {
                // storeLogic runs only when Realm returns JSON, and the catch also covers
                // exceptions thrown by storeLogic itself, such as a parse in loadRawDataToMap, so
                // the remaining ids still load.
                realmRawDataStore.loadRawJson(context, rowType, did.toLong())?.also { storeLogic(did, it) } != null
            } catch (e: Exception) {
                // パースエラー (not counted, as in the SQLite store)
                logger.e(e)
                false
            }
        }
        return realmCount + sqliteRawDataStore.loadRawJsonList(context, rowType, sqliteIds, storeLogic)
    }

    override fun saveJsonDumpDataList(dumpInfoList: List<JsonDumpDataByLong>, rowType: RowType) {
        // Every did here is a Long, so only the setting decides; on Realm, statuses go as one
        // batch through saveStatuses and other types are saved row by row.
        if (DBConfig.rawDataStoreType != RawDataStoreType.Realm) {
            sqliteRawDataStore.saveJsonDumpDataList(context, dumpInfoList, rowType)
        } else if (rowType == RowType.STATUS) {
            realmRawDataStore.saveStatuses(context, ArrayList(dumpInfoList.map { StatusDumpInfo(it.did, it.json) }))
        } else {
            dumpInfoList.forEach { realmRawDataStore.saveRawJson(context, rowType, it.did, it.json) }
        }
    }

    override fun saveJsonDumpDataListByString(dumpInfoList: List<JsonDumpDataByString>, rowType: RowType) {
        // Same split as loadRawJsonList; realmRows dids already parsed as Long, so toLong cannot
        // fail here.
        val (realmRows, sqliteRows) = dumpInfoList.partition { realmDidOf(it.did) != null }
        realmRows.forEach { realmRawDataStore.saveRawJson(context, rowType, it.did.toLong(), it.json) }
        sqliteRawDataStore.saveJsonDumpDataListByString(context, sqliteRows, rowType)
    }

    override fun saveStatusJson(did: String, json: String, rowType: RowType): Boolean {
        // The Boolean comes from whichever store took the row.
        realmDidOf(did)?.let { return realmRawDataStore.saveRawJson(context, rowType, it, json) }
        return sqliteRawDataStore.saveRawJson(context, rowType, did, json)
    }

    /**
     * RowType.INVALID clears every row of both tables. SQL failures give false.
     */
    override fun deleteRawJson(rowType: RowType): Boolean {
        // The Realm delete runs first and its result is not used; the SQLite tables are cleared
        // whatever the setting.
        if (DBConfig.rawDataStoreType == RawDataStoreType.Realm) {
            realmRawDataStore.deleteRawJson(context, rowType)
        }
        return Stats.useDBAccessNoSuspend {
            // No writable database gives false before any table is touched.
            val db = sqliteRawDataStore.getWritableDatabaseWithRetry(context) ?: return@useDBAccessNoSuspend false
            try {
                // A row type can sit in either table, so each delete runs on both.
                for (table in arrayOf("raw_data", "compressed_raw_data")) {
                    if (rowType == RowType.INVALID) {
                        db.delete(table, null, null)
                    } else {
                        db.delete(table, "row_type=?", arrayOf(rowType.rawValue.toString()))
                    }
                }
                true
            } catch (e: SQLException) {
                logger.e(e)
                false
            }
        }
    }

    /**
     * Rows of both tables, of every type.
     */
    override fun getRawDataCountInSQLite(): Int {
        // No row type filter is applied, and rows kept in Realm are not counted.
        return sqliteRawDataStore.countRawJson(context) + sqliteRawDataStore.countCompressedRawJson(context)
    }

    /**
     * Removes the raw data of the given (row type, did) records, from the Realm store too for the
     * dids it keeps.
     */
    suspend fun deleteRecords(records: List<Pair<RowType, String>>) {
        // realmRecords is passed as two index-aligned lists of did and row type; every record,
        // including these, is also passed to the SQLite store.
        val realmRecords = records.filter { realmDidOf(it.second) != null }
        if (realmRecords.isNotEmpty()) {
            realmRawDataStore.deleteRecords(context, ArrayList(realmRecords.map { it.second.toLong() }), ArrayList(realmRecords.map { it.first }))
        }
        sqliteRawDataStore.deleteRecords(context, records)
    }

    /**
     * For example, 3 DM_USER rows in raw_data and 2 in compressed_raw_data give 5; no writable
     * database gives 0.
     */
    private fun countRawJson(rowType: RowType): Int {
        return Stats.useDBAccessNoSuspend {
            val db = sqliteRawDataStore.getWritableDatabaseWithRetry(context) ?: return@useDBAccessNoSuspend 0
            val args = arrayOf(rowType.rawValue.toString())
            SQLiteUtil.getIntVal(db, "SELECT count(*) FROM raw_data WHERE row_type=?", args, 0) +
                    SQLiteUtil.getIntVal(db, "SELECT count(*) FROM compressed_raw_data WHERE row_type=?", args, 0)
        }
    }

    /**
     * Loads the JSON of did and parses it; null when nothing is stored or it does not parse. A
     * parsed object is put into cache.
     */
    private fun <K : Any, T : Any> loadAndParse(
        rowType: RowType,
        did: K,
        cache: LruCache<K, T>?,
        parse: (String) -> T
    ): T? {
        // did.toString() is the text key, so a Long id becomes its decimal string.
        val json = loadJsonOf(did.toString(), rowType)
        if (json != null) {
            try {
                val item = parse(json)
                logger.dd { "from db[$did]" }
                // The cache key is the typed did, Long for Twitter items and String for Mastodon
                // and Misskey items.
                cache?.put(did, item)
                return item
            } catch (e: Exception) {
                // パースエラー
                logger.e(e)
            }
        }
        // The same warning is logged for missing and for unparseable JSON.
        logger.w("not found...[$rowType][$did]")
        return null
    }

    // -------------------------------------------------------------------------------------
    // Twitter

    override fun loadStatus(statusId: Long): Status? {
        return loadAndParse(RowType.STATUS, statusId, DBCache.sStatusCache) { TwitterObjectFactory.createStatus(it) }
    }

    override fun loadStatusJson(statusId: Long): String? {
        return loadJsonOf(statusId.toString(), RowType.STATUS)
    }

    override fun saveStatusJson(statusId: Long, rawText: String): Boolean {
        return saveStatusJson(statusId.toString(), rawText, RowType.STATUS)
    }

    /**
     * Every loaded status goes into statusCache, not only the target; null also when targetStatusId
     * is not among statusIds.
     */
    override fun loadStatuses(targetStatusId: Long, statusIds: ArrayList<Long>, statusCache: LruCache<Long, Status>): Status? {
        // start times the whole batch for the elapsed log below.
        val start = System.currentTimeMillis()

        val result = HashMap<Long, Status>(statusIds.size)
        // outDMMap is null, so only parsed statuses land in result; fetchedCount is the number of
        // rows the stores found.
        val fetchedCount = loadRawDataToMap(RowType.STATUS, statusIds, result, null)

        var targetStatus: Status? = null
        // Each loaded status is cached whether or not it is the target.
        for ((id, status) in result) {
            statusCache.put(id, status)
            if (id == targetStatusId) {
                targetStatus = status
            }
        }

        if (targetStatus == null) {
            logger.ww("status not found... loaded[$fetchedCount/${statusIds.size}], target[$targetStatusId]")
        }

        logger.dWithElapsedTime("loadStatuses: elapsed[{elapsed}ms], loaded[$fetchedCount/${statusIds.size}]", start)
        return targetStatus
    }

    override fun saveStatuses(dbLogDumpTargetList: ArrayList<StatusDumpInfo>) {
        // Goes through saveJsonDumpDataList, so on Realm the statuses are written as one batch.
        saveJsonDumpDataList(dbLogDumpTargetList.map { JsonDumpDataByLong(it.id, it.jsonText) }, RowType.STATUS)
    }

    /**
     * Only STATUS and DM_EVENT rows are parsed into a map; rows of other types are still counted.
     */
    override fun loadRawDataToMap(
        rowType: RowType,
        didArray: ArrayList<Long>,
        outStatusMap: HashMap<Long, Status>?,
        outDMMap: HashMap<Long, DirectMessage>?
    ): Int {
        // The did comes back as text and is turned back into a Long for the map key.
        return loadRawJsonList(rowType, didArray.map { it.toString() }) { did, json ->
            when (rowType) {
                RowType.STATUS -> outStatusMap?.put(did.toLong(), TwitterObjectFactory.createStatus(json))
                RowType.DM_EVENT -> outDMMap?.put(did.toLong(), TwitterObjectFactory.createDirectMessage(json))
                else -> {}
            }
        }
    }

    /**
     * Users are stored under RowType.DM_USER and are not cached.
     */
    override fun loadUser(userId: Long): User? {
        // DM_USER is the row type that getNonExistDMUserIds and getDmUserCount also look at.
        return loadAndParse(RowType.DM_USER, userId, null) { TwitterObjectFactory.createUser(it) }
    }

    override fun getDmUserCount(): Int {
        // Counts both SQLite tables only; DM_USER rows kept in Realm are not included.
        return countRawJson(RowType.DM_USER)
    }

    override fun loadDMEvent(dmEventId: Long): DirectMessage? {
        return loadAndParse(RowType.DM_EVENT, dmEventId, DBCache.sDMEventCache) { TwitterObjectFactory.createDirectMessage(it) }
    }

    override fun loadDMEventJson(dmEventId: Long): String? {
        return loadJsonOf(dmEventId.toString(), RowType.DM_EVENT)
    }

    /**
     * dmJsonList and userJsonList must be index-aligned with dmList and users. Returns the number
     * of rows saved, 0 when the save failed.
     */
    override fun saveDMEventRawJson(
        dmList: DirectMessageList,
        dmJsonList: ArrayList<String>,
        users: ResponseList<User>,
        userJsonList: ArrayList<String>
    ): Int {
        return try {
            // A JSON list shorter than its object list throws IndexOutOfBoundsException here,
            // which the SQLException catch does not handle.
            val dmDumpList = dmList.mapIndexed { i, dm -> JsonDumpDataByLong(dm.id, dmJsonList[i]) }
            val userDumpList = users.mapIndexed { i, user -> JsonDumpDataByLong(user.id, userJsonList[i]) }
            // DMs are saved before users, so a SQLException from the user save leaves the DM rows
            // in place while 0 is returned.
            saveJsonDumpDataList(dmDumpList, RowType.DM_EVENT)
            saveJsonDumpDataList(userDumpList, RowType.DM_USER)
            dmDumpList.size + userDumpList.size
        } catch (e: SQLException) {
            logger.e(e)
            0
        }
    }

    // -------------------------------------------------------------------------------------
    // Mastodon

    override fun loadMstStatus(statusId: String): mastodon4j.api.entity.Status? {
        // Mastodon ids are passed as they are, so numeric ones still go to Realm when the setting
        // is on; a new factory is built for each parse.
        return loadAndParse(RowType.MST_STATUS, statusId, DBCache.sMstStatusCache) { MastodonObjectFactory(logger).createStatus(it) }
    }

    override fun loadMstStatusJson(statusId: String): String? {
        return loadJsonOf(statusId, RowType.MST_STATUS)
    }

    override fun loadMstConversation(conversationId: String): mastodon4j.api.entity.Conversation? {
        return loadAndParse(RowType.MST_CONVERSATION, conversationId, DBCache.sMstConversationCache) {
            MastodonObjectFactory(logger).createConversation(it)
        }
    }

    override fun loadMstConversationJson(conversationId: String): String? {
        return loadJsonOf(conversationId, RowType.MST_CONVERSATION)
    }

    // -------------------------------------------------------------------------------------
    // Misskey

    override fun loadMkyNote(noteId: String): misskey4j.entity.Note? {
        // Misskey ids that do not parse as Long stay in SQLite even with the setting on Realm.
        return loadAndParse(RowType.MKY_NOTE, noteId, DBCache.sMkyNoteCache) { MisskeyObjectFactory(logger).createNote(it) }
    }

    override fun loadMkyNoteJson(noteId: String): String? {
        return loadJsonOf(noteId, RowType.MKY_NOTE)
    }

    override fun loadMkyFavorite(favoriteId: String): misskey4j.api.response.i.IFavoritesResponse? {
        return loadAndParse(RowType.MKY_FAVORITE, favoriteId, DBCache.sMkyFavoriteCache) { MisskeyObjectFactory(logger).createFavorite(it) }
    }

    override fun loadMkyFavoriteJson(favoriteId: String): String? {
        return loadJsonOf(favoriteId, RowType.MKY_FAVORITE)
    }

    override fun loadMkyNotification(notificationId: String): misskey4j.entity.Notification? {
        return loadAndParse(RowType.MKY_NOTIFICATION, notificationId, DBCache.sMkyNotificationCache) {
            MisskeyObjectFactory(logger).createNotification(it)
        }
    }

    override fun loadMkyNotificationJson(notificationId: String): String? {
        return loadJsonOf(notificationId, RowType.MKY_NOTIFICATION)
    }

    /**
     * Parsed reactions are cached in sMkyUserReactionCache under the reaction id.
     */
    override fun loadMkyUserReaction(userReactionId: String): misskey4j.api.response.notes.UsersReactionsResponse? {
        return loadAndParse(RowType.MKY_USER_REACTION, userReactionId, DBCache.sMkyUserReactionCache) {
            MisskeyObjectFactory(logger).createUserReaction(it)
        }
    }
}
