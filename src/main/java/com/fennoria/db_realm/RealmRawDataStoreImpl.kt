/*
 * Stores raw JSON for statuses, DM events and DM users in a Realm file named "db.realm", one
 * RORawData row per row type and id, and reads it back as counts, strings or parsed twitter4j
 * objects. Most operations open a Realm instance through runWithRealmInstance, which counts the
 * access in Stats, closes the instance afterwards, turns a RealmException into a null result and
 * rethrows a RealmError. executeTransaction adds begin, commit and cancel around that work.
 * Failures in write paths call setFallbackToSQLiteFlag, which marks Realm as failed in
 * RealmDatabaseRepository. Bulk writes and deletes are split into batches of 50 statuses or 5
 * deleted rows, and each batch commits in its own transaction.
 */
package com.fennoria.db_realm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.RealmDatabaseRepository
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_util.RawDataUtil
import com.fennoria.db_util.RealmRawDataStore
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmQuery
import io.realm.exceptions.RealmError
import io.realm.exceptions.RealmException
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.toCommaSeparatedString
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

class RealmRawDataStoreImpl(private val logger: MyLogger) : RealmRawDataStore, KoinComponent {

    /**
     * Cached configuration, reused only while myContextForConfigurationRef still refers to an
     * equal Context; a collected Context makes get() return null, so a new configuration is built.
     */
    private var myRealmConfiguration: RealmConfiguration? = null
    private var myContextForConfigurationRef: WeakReference<Context>? = null
    private val realmDatabaseRepository: RealmDatabaseRepository by inject()

    /**
     * Work run against an open Realm; callers map a failed run to a null result, so T is used as
     * nullable.
     */
    fun interface RunnableWithRealmInstance<T> {
        fun run(realm: Realm?): T
    }

    /**
     * Builds "rowType == type AND (did == a OR did == b ...)"; for example, ids [7, 9] give
     * rowType == type AND (did == 7 OR did == 9). A null list throws NullPointerException at the
     * !!.
     */
    private fun _createCollectIdQuery(realm: Realm, type: RowType, list: List<Long>?): RealmQuery<RORawData> {
        val query = realm.where(RORawData::class.java).equalTo("rowType", type.rawValue)
        var subQuery = query.beginGroup()

        list!!.forEachIndexed { index, did ->
            if (index > 0) {
                subQuery = subQuery.or()
            }
            subQuery = subQuery.equalTo("did", did)
        }
        subQuery = subQuery.endGroup()
        return subQuery
    }

    /**
     * Begins a transaction, runs the work and commits it. On any RuntimeException or Error it
     * flags the fallback, cancels while the instance is still open, and rethrows.
     * runWithRealmInstance then turns a RealmException into null, while a RealmError passes
     * through and sets the flag a second time.
     */
    private fun <T> executeTransaction(context: Context, instance: RunnableWithRealmInstance<T?>): T? {
        return runWithRealmInstance(context) { realm ->
            realm!!.beginTransaction()
            try {
                val result = instance.run(realm)
                realm.commitTransaction()
                result
            } catch (e: RuntimeException) {
                setFallbackToSQLiteFlag(e)
                realm.cancelTransaction()
                throw e
            } catch (e: Error) {
                setFallbackToSQLiteFlag(e)
                realm.cancelTransaction()
                throw e
            }
        }
    }

    // deletes the given records in its own transaction
    private fun doDeleteDidTransaction(
        realm: Realm,
        dids: ArrayList<Long>,
        rowTypes: ArrayList<RowType>,
        logger: SplitTimeLogger
    ) {
        // Realm's executeTransaction commits or cancels this batch on its own. Batches already
        // committed stay deleted even if a later batch fails.
        realm.executeTransaction(DeleteDidTransaction(logger, dids, rowTypes, this))
    }

    /**
     * Realm.Transaction that forwards to the companion deleteDidTransaction, carrying the batch
     * and the store that supplies createPk.
     */
    private class DeleteDidTransaction(
        private val logger: SplitTimeLogger,
        private val dids: ArrayList<Long>,
        private val rowTypes: ArrayList<RowType>,
        private val impl: RealmRawDataStoreImpl
    ) :
        Realm.Transaction {
        override fun execute(realm: Realm) {
            deleteDidTransaction(logger, dids, rowTypes, impl, realm)
        }
    }

    /**
     * Packs the row type into the last decimal digit, so did 123 with rawValue 2 gives pk 1232.
     * Keys stay distinct across row types only while rawValue is between 0 and 9.
     */
    private fun createPk(type: RowType, did: Long): Long {
        return did * 10 + type.rawValue
    }

    /**
     * Returns the json of the first row matching both row type and did, or null when no row
     * matches.
     */
    private fun getRawJson(realm: Realm, type: RowType, did: Long): String? {
        val query = realm.where(RORawData::class.java)

        val result = query.equalTo("rowType", type.rawValue).equalTo("did", did).findFirst()
        return result?.json
    }

    /**
     * Builds the configuration once and reuses it for repeated calls with an equal Context, so
     * getRealmInstance, compaction, deletion and size queries all address the same file.
     */
    private fun getRealmConfiguration(context: Context): RealmConfiguration {
        logger.ii("start")

        // check cache
        val cachedConfig = myRealmConfiguration
        val cachedContextRef = myContextForConfigurationRef
        if (cachedConfig != null && cachedContextRef != null) {
            if (cachedContextRef.get() == context) {
                logger.ii("use cached configuration")
                return cachedConfig
            }
        }

        logger.ii("create new configuration")

        // configuration
        val realmConfiguration =
            RealmConfiguration.Builder()
                .name("db.realm")
                .schemaVersion(2L)
                .build()

        // cache
        myRealmConfiguration = realmConfiguration
        myContextForConfigurationRef = WeakReference(context)

        return realmConfiguration
    }

    private fun getRealmInstance(context: Context): Realm {
        val realmConfiguration = getRealmConfiguration(context)
        return Realm.getInstance(realmConfiguration)
    }

    /**
     * Each call gets its own instance, closed by use() even when the work throws. A RealmException
     * is logged and yields null; a RealmError sets the fallback flag and is rethrown; any other
     * exception propagates untouched.
     */
    private fun <T> runWithRealmInstance(context: Context, instance: RunnableWithRealmInstance<T?>): T? {
        return try {
            Stats.useRealmAccessNoSuspend {
                getRealmInstance(context).use { realm ->
                    instance.run(realm)
                }
            }
        } catch (e: RealmError) {
            logger.e("caught RealmError[" + RealmError::class.java.canonicalName + "]")
            logger.e(" reason:[" + e.message + "]")
            setFallbackToSQLiteFlag(e)
            logger.e(e)
            throw e
        } catch (e: RealmException) {
            logger.e("caught RealmException[" + RealmException::class.java.canonicalName + "]")
            logger.e(" reason:[" + e.message + "]")
            logger.e(e)
            null
        }
    }

    /**
     * Suspending counterpart of runWithRealmInstance that lets logic suspend while the instance is
     * open. Unlike the blocking version, it does not set the fallback flag on a RealmError.
     */
    suspend fun <T> runWithRealmInstance2(context: Context, logic: suspend (Realm) -> T): T? {
        return try {
            Stats.useRealmAccess {
                getRealmInstance(context).use { realm ->
                    logic(realm)
                }
            }
        } catch (e: RealmError) {
            logger.e("caught RealmError[" + RealmError::class.java.canonicalName + "]")
            logger.e(" reason:[" + e.message + "]")
            logger.e(e)
            throw e
        } catch (e: RealmException) {
            logger.e("caught RealmException[" + RealmException::class.java.canonicalName + "]")
            logger.e(" reason:[" + e.message + "]")
            logger.e(e)
            null
        }
    }

    /**
     * Sets the repository flag on every call, whatever the message. The message check only adds an
     * extra log line, comparing case-insensitively by upper-casing both strings in Locale.US.
     */
    private fun setFallbackToSQLiteFlag(e: Throwable) {
        logger.i("setFallbackToSQLiteFlag")
        logger.i(" reason:[" + e.message + "]")

        realmDatabaseRepository.setRealmOomDetected(true)

        e.message?.let {
            if (it.uppercase(Locale.US).contains("Out of memory".uppercase(Locale.US))) {
                // OOM Detected
                logger.ee("OOM Detected")
            }
        }
    }

    /**
     * Fills every stored column, deriving pk from rowType and did so that the pk-based deletes in
     * deleteDidTransaction find the row again.
     */
    fun setRawDataFields(
        rd: RORawData,
        rowType: RowType,
        did: Long,
        json: String?,
        createdAt: Long,
        updatedAt: Long
    ) {
        rd.pk = createPk(rowType, did)
        rd.rowType = rowType.rawValue
        rd.did = did
        rd.json = json
        rd.createdAt = createdAt
        rd.updatedAt = updatedAt
    }

    /**
     * insert needs an open write transaction, which executeTransaction or commitStatusDumpInfo
     * provides. createdAt and updatedAt both get the current time. Only a RealmException is
     * caught, and it yields false.
     */
    private fun setRawJson(realm: Realm, type: RowType, did: Long, json: String): Boolean {
        try {
            val rd = RORawData()

            val now = System.currentTimeMillis()
            setRawDataFields(rd, type, did, json, now, now)

            realm.insert(rd)
            return true
        } catch (e: RealmException) {
            logger.e(e)
        }
        return false
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // RealmRawDataStore

    override fun compactRealmFile(context: Context) {
        // The Boolean returned by compactRealm is discarded.
        val configuration = getRealmConfiguration(context)
        Realm.compactRealm(configuration)
    }

    /**
     * RowType.INVALID counts rows of every type. Returns null when a RealmException occurs.
     */
    override fun countRawJson(context: Context, rowType: RowType): Int? {
        return runWithRealmInstance(context) { realm ->
            if (realm == null) {
                0
            } else {
                val query = realm.where(RORawData::class.java)
                val filteredQuery = if (rowType != RowType.INVALID) {
                    query.equalTo("rowType", rowType.rawValue)
                } else {
                    query
                }
                val result = filteredQuery.count()
                result.toInt()
            }
        }
    }

    /**
     * Null when the row is absent or a RealmException occurs.
     */
    override fun loadRawJson(context: Context, rowType: RowType, id: Long): String? {
        return runWithRealmInstance(context) { realm -> getRawJson(realm!!, rowType, id) }
    }

    /**
     * Deletes all rows of the given type, or every row for INVALID, inside one transaction. A
     * RealmException results in false.
     */
    override fun deleteRawJson(context: Context, rowType: RowType): Boolean {
        return executeTransaction(context) { realm ->
            if (realm == null) {
                false
            } else {
                val query = realm.where(RORawData::class.java)
                val filteredQuery = if (rowType != RowType.INVALID) {
                    query.equalTo("rowType", rowType.rawValue)
                } else {
                    query
                }
                val resultList = filteredQuery.findAll()
                resultList.deleteAllFromRealm()
            }
        } ?: false
    }

    /**
     * dids and rowTypes are paired by index, and all rows are deleted in a single transaction.
     */
    override fun deleteRecords(context: Context, dids: ArrayList<Long>, rowTypes: ArrayList<RowType>) {
        runWithRealmInstance(context) { realm -> doDeleteDidTransaction(realm!!, dids, rowTypes, SplitTimeLogger()) }
    }

    /**
     * Opens and closes an instance without touching data. A RealmException gives a null result, so
     * it fails the 1L check; any thrown Throwable also yields false.
     */
    override fun isValidDB(context: Context): Boolean {
        return try {
            logger.dd("check start")
            val r = runWithRealmInstance(context) { 1L }
            logger.dd("check done")
            r == 1L
        } catch (e: Throwable) {
            logger.dd("check failed")
            logger.e(e)
            false
        }
    }

    /**
     * Parses each matching row's json into the map for its row type. The count includes only rows
     * whose json is non-null and did not fail to parse. A null map for STATUS or DM_EVENT throws
     * NullPointerException, which the catch logs, and that row is not counted. Other row types
     * count non-null rows without storing anything. A null ids list is not caught here and
     * propagates to the caller.
     */
    override fun loadRawDataToMap(
        context: Context,
        rowType: RowType,
        ids: ArrayList<Long>?,
        statusMap: HashMap<Long, Status>?,
        dmEventMap: HashMap<Long, DirectMessage>?
    ): Int {
        return runWithRealmInstance(context) { realm ->
            var count = 0

            val results = _createCollectIdQuery(realm!!, rowType, ids).findAll()
            for (i in results.indices) {
                val rd = results[i]!!
                val json = rd.json
                val did = rd.did

                if (json != null) {
                    try {
                        when (rowType) {
                            RowType.STATUS -> statusMap!![did] = TwitterObjectFactory.createStatus(json)
                            RowType.DM_EVENT -> dmEventMap!![did] = TwitterObjectFactory.createDirectMessage(json)
                            else -> {}
                        }
                        count++
                    } catch (e: Exception) {
                        logger.e(e)
                    }
                }
            }
            count
        } ?: 0
    }

    /**
     * Deletes Realm rows older than a week whose did is absent from every SQLite tab record, then
     * clears the SQLite raw_data table. The result is whatever logger.dump returns, or null on a
     * RealmException.
     */
    override fun doRemoveOldAndNotRelatedRawData(context: Context, db: SQLiteDatabase): String? {

        return runWithRealmInstance(context) { realm ->

            val logger = SplitTimeLogger(true)

            // (1) get all saved did from db
            val did_records = RawDataUtil.getAllTabRecordDid(logger, db)

            // (2) make delete_did list using did_records
            logger.add("get all did from RORawData (with updatedAt cond.)")

            // get delete border time
            val now = System.currentTimeMillis()

            // now - 1week
            val updatedAtBorderTimeMs = now - 604800000

            // 604800000 ms is 7 × 24 × 3600 × 1000; only rows last updated before that border are
            // candidates.
            val r = realm!!.where(RORawData::class.java).lessThan(
                "updatedAt",
                updatedAtBorderTimeMs
            ).findAll()
            logger.add("got [" + r.size + "]")

            // cache collection
            val did_records_list = ArrayList<Long>()
            val rowtype_records_list = ArrayList<RowType>()

            logger.add("start check dids (Java)")
            for (i in r.indices) {
                // get values
                val rd = r[i]!!

                val did = rd.did

                // check validity
                if (!did_records.contains(did)) {
                    // Membership is checked by did alone, so a did present in SQLite keeps rows of
                    // all types. The two lists stay index-aligned for createPk.
                    did_records_list.add(did)
                    rowtype_records_list.add(RowType.fromInt(rd.rowType))
                }
            }
            logger.add("end count[" + did_records_list.size + "]")

            // (3) delete invalid did records in chunks of 5
            if (did_records_list.size > 0) {
                try {
                    var cache_did = ArrayList<Long>()
                    var cache_rowtype = ArrayList<RowType>()
                    for (i in did_records_list.indices) {

                        // get values
                        val did = did_records_list[i]
                        val rowtype = rowtype_records_list[i]

                        // cache records
                        cache_did.add(did)
                        cache_rowtype.add(rowtype)

                        // Flushes every 5 rows; for example, 12 candidates are deleted as 5, 5,
                        // and then the remaining 2 after the loop.
                        if (cache_did.size >= 5) {
                            // commit
                            doDeleteDidTransaction(realm, cache_did, cache_rowtype, logger)

                            cache_did = ArrayList()
                            cache_rowtype = ArrayList()
                        }
                    }

                    if (cache_did.size >= 1) {
                        // commit
                        doDeleteDidTransaction(realm, cache_did, cache_rowtype, logger)
                    }
                } catch (e: RuntimeException) {
                    this@RealmRawDataStoreImpl.logger.e(e)
                    setFallbackToSQLiteFlag(e)
                    throw e
                } catch (e: Error) {
                    this@RealmRawDataStoreImpl.logger.e(e)
                    setFallbackToSQLiteFlag(e)
                    throw e
                }
            } else {
                logger.add("no matches")
            }

            // (4) clear raw_data table in db
            SQLiteUtil.doRemoveRawData(db)
            logger.add("cleared raw_data")
            logger.dump("doRemoveOldAndNotRelatedRawData(Realm)")
        }
    }

    /**
     * Each json list is read by the index of its object list, so it must be at least as long.
     * counter counts attempted inserts, because setRawJson's false result is ignored. Everything
     * commits in one transaction, and a RealmException gives 0.
     */
    override fun saveDMEventRawJson(
        context: Context,
        dmList: List<DirectMessage>?,
        dmJsonList: List<String>,
        userList: List<User>?,
        userJsonList: List<String>
    ): Int {
        return executeTransaction(context) { realm ->
            var counter = 0

            // DM_EVENT
            dmList?.let { dmList ->
                for (i in dmList.indices) {
                    setRawJson(realm!!, RowType.DM_EVENT, dmList[i].id, dmJsonList[i])
                    counter++
                }
            }

            // DM_USER
            userList?.let { list ->
                for (i in list.indices) {
                    setRawJson(realm!!, RowType.DM_USER, list[i].id, userJsonList[i])
                    counter++
                }
            }

            counter
        } ?: 0
    }

    /**
     * A null json is rejected before opening Realm. A RealmException anywhere yields false.
     */
    override fun saveRawJson(context: Context, rowType: RowType, did: Long, json: String?): Boolean {
        if (json == null) {
            logger.ww("json is null")
            return false
        }
        return executeTransaction(context) { realm -> setRawJson(realm!!, rowType, did, json) } ?: false
    }

    /**
     * Commits in batches of 50, each in its own transaction; for example, 120 statuses commit as
     * 50, 50 and 20. doneCount counts queued items, and tiredLen sums the json lengths committed.
     */
    override fun saveStatuses(context: Context, dumpInfoList: ArrayList<StatusDumpInfo>) {
        runWithRealmInstance(context) { realm ->
            val startTime = System.currentTimeMillis()
            var tiredLen = 0.toLong()
            var doneCount = 0

            // realm
            val total = dumpInfoList.size
            val cache = ArrayList<StatusDumpInfo>(50)
            try {
                for (info in dumpInfoList) {
                    cache.add(info)
                    doneCount++

                    // realm
                    if (cache.size >= 50) {
                        // transaction

                        tiredLen += commitStatusDumpInfo(realm!!, cache)
                        cache.clear()

                        logger.dd("commit[$doneCount/$total]")
                    }
                }
                if (cache.size >= 1) {
                    // transaction

                    tiredLen += commitStatusDumpInfo(realm!!, cache)
                }
                logger.dd("commit[$total/$total]")

            } catch (e: RuntimeException) {
                // Cancels the batch left open if commitStatusDumpInfo threw; earlier batches
                // remain committed.
                realm!!.cancelTransaction()
                logger.e(e)
                setFallbackToSQLiteFlag(e)
                throw e
            } catch (e: Error) {
                realm!!.cancelTransaction()
                logger.e(e)
                setFallbackToSQLiteFlag(e)
                throw e
            }
            logger.dWithElapsedTime("realm, saveStatusDumpInfo: [" + doneCount + "records][" + tiredLen + "chars] elapsed[\t{elapsed}\tms]", startTime)
        }
    }

    /**
     * Destructures each StatusDumpInfo into did and json. A row that fails to insert still adds
     * its length to the total, and the whole batch commits together.
     */
    private fun commitStatusDumpInfo(realm: Realm, list: ArrayList<StatusDumpInfo>): Long {
        realm.beginTransaction()
        var tiredLen = 0.toLong()
        for ((did, json) in list) {
            setRawJson(realm, RowType.STATUS, did, json)
            tiredLen += json.length.toLong()
        }
        realm.commitTransaction()
        return tiredLen
    }

    /**
     * Integer division truncates, so 1500 bytes reports "1KB" and anything under 1024 bytes
     * reports "0KB"; a missing file reports "0B".
     */
    fun getFileSize(): String {
        val dbname = StorageUtil.makeInternalDataFileFullPath("db.realm")
        val f = File(dbname)
        if (f.exists()) {
            val kb = f.length() / 1024
            return "${kb.toCommaSeparatedString}KB"
        }
        return "0B"
    }

    /**
     * An IllegalStateException from deleteRealm is logged and swallowed, so the caller is not told
     * whether the file was removed.
     */
    fun deleteRealmFile(context: Context) {
        logger.dd("deleteRealm")
        try {
            val configuration = getRealmConfiguration(context)
            Realm.deleteRealm(configuration)
        } catch (ise: IllegalStateException) {
            logger.e(ise)
        }
    }

    /**
     * File.length returns 0 for a missing file.
     */
    override fun getRealmFileSize(context: Context): Long {
        val configuration = getRealmConfiguration(context)
        val path = configuration.path
        val length = File(path).length()
        return length
    }

    /**
     * Returns the subset of userIdSet already stored as DM_USER rows; for example, {1, 2, 3} with
     * only 2 stored gives {2}. Returns null on a RealmException.
     */
    override fun getExistDMUserIds(context: Context, userIdSet: Set<Long>): Set<Long>? {
        return runWithRealmInstance(context) { realm ->
            if (realm == null) {
                null
            } else {
                val query = _createCollectIdQuery(realm, RowType.DM_USER, ArrayList(userIdSet))
                val results = query.findAll()
                val existSet = HashSet<Long>()
                for (i in results.indices) {
                    existSet.add(results[i]!!.did)
                }
                existSet
            }
        }
    }

    companion object {
        // runs inside the transaction started by doDeleteDidTransaction
        private fun deleteDidTransaction(
            stl: SplitTimeLogger,
            dids: ArrayList<Long>,
            rowTypes: ArrayList<RowType>,
            impl: RealmRawDataStoreImpl,
            realm: Realm
        ) {

            stl.add("make Realm query")

            // delete all
            var query = realm.where(RORawData::class.java)
            val size = dids.size
            for (i in 0 until size) {
                // get values
                val did = dids[i]
                val rowType = rowTypes[i]

                if (i > 0) {
                    query = query.or()
                }

                query = query.equalTo("pk", impl.createPk(rowType, did))
            }

            stl.add("prepared, querying")
            val tmp = query.findAll()
            stl.add("done, start deleting[" + tmp.size + "]")
            val cnt = tmp.size
            tmp.deleteAllFromRealm()
            stl.add("done[$cnt]")
        }
    }
}
