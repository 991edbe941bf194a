/*
 * Stores raw JSON for Twitter statuses, DM events and DM users as RORawData rows in a Realm
 * database, and reads, counts, prunes and deletes them. Public calls go through
 * runWithRealmInstance, which opens an instance from a cached configuration and closes it after
 * the callback; executeTransaction adds beginTransaction and rollback handling on top. Each row's
 * pk is derived from its row type and did by createPk, and the delete path matches rows by that
 * pk. Any RealmError, and several other failures, call setFallbackToSQLiteFlag, which records the
 * failure through DatabaseRepositoryImpl. The cached configuration and its context reference are
 * shared, unsynchronized object state.
 */
package com.fennoria.db.realm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db.DatabaseRepositoryImpl
import com.fennoria.db.RawDataUtil
import com.fennoria.db.SQLiteUtil
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import f.b.D
import f.b.M
import f.b.z
import io.realm.exceptions.RealmError
import io.realm.exceptions.RealmException
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import jp.quasatro.util.MyLog
import jp.quasatro.util.SplitTimeLogger
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User

object MyRawDataRealm {
    /**
     * Holds the context that built myRealmConfiguration weakly, so the cache never keeps that
     * context alive; a collected or different context forces a rebuild.
     */
    private var myContextForConfigurationRef: WeakReference<Context>? = null
    /**
     * Cached configuration, reused only while the context check in getRealmConfiguration passes.
     */
    private var myRealmConfiguration: D? = null

    /**
     * Callback run with an open instance; the returned value becomes the result of
     * runWithRealmInstance or executeTransaction.
     */
    interface RunnableWithRealmInstance<T> {
        fun run(realm: z?): T?
    }

    /**
     * Matches rows by pk, with one condition per index and query.k() placed between consecutive
     * conditions; both lists are read by the same index, so deleteRowTypeList must be at least as
     * long as deleteIdList or it throws IndexOutOfBoundsException.
     */
    internal fun doDeleteDidTransaction(
        realm: z,
        deleteIdList: ArrayList<Long>,
        deleteRowTypeList: ArrayList<RowType>,
        logger: SplitTimeLogger
    ) {
        realm.a(object : z.a_2 {
            override fun execute(realm: z) {
                logger.add("make Realm query")
                val query = realm.d(RORawData::class.java)
                val deleteSize = deleteIdList.size
                for (i in 0 until deleteSize) {
                    val id = deleteIdList[i]
                    val rowType = deleteRowTypeList[i]
                    if(i > 0) {
                        query.k()
                    }
                    // The pk must be built exactly as setRawDataFields builds it, or no row
                    // matches.
                    query.a("pk", createPk(rowType, id))
                }
                logger.add("prepared, querying")
                val results = query.f()
                logger.add("done, start deleting[" + results.size + "]")
                val count = results.size
                results.a()
                logger.add("done[" + count + "]")
            }
        })
    }

    /**
     * The runnable must not commit or roll back itself. On a RuntimeException or Error, the
     * fallback flag is set, realm.p() is called and the exception is rethrown. A rethrown
     * RealmException is then swallowed by runWithRealmInstance, so the caller gets null, while a
     * RealmError propagates to the caller and sets the flag a second time.
     */
    private fun <T> executeTransaction(context: Context, runnable: RunnableWithRealmInstance<T>): T? {
        return runWithRealmInstance(context,object : RunnableWithRealmInstance<T> {
override             fun run(realm: z?): T? {
                realm!!.beginTransaction()
                try {
                    val result = runnable.run(realm)
                    realm.s()
                    return result
                } catch (e: RuntimeException) {
                    setFallbackToSQLiteFlag(context, e)
                    realm.p()
                    throw e
                } catch (e: Error) {
                    setFallbackToSQLiteFlag(context, e)
                    realm.p()
                    throw e
                }
            }
        })
    }

    /**
     * Returns the json of the first row with this rowType and did, or null when no row matches;
     * the row's json itself may also be null.
     */
    internal fun getRawJson(realm: z, rowType: RowType, did: Long): String? {
        val rawData = realm.d(RORawData::class.java)
            .a("rowType", rowType.rawValue)
            .a("did", did)
            .g() ?: return null
        return rawData.json
    }

    /**
     * The cache is reused only when the stored context is the same object (===), not merely an
     * equal one. Otherwise a new configuration is built and both fields are replaced, so
     * alternating between two contexts rebuilds it on every call.
     */
    private fun getRealmConfiguration(context: Context): D? {
        MyLog.ii("start")
        if (myRealmConfiguration != null) {
            val ref = myContextForConfigurationRef
            if (ref != null) {
                if (ref.get() === context) {
                    MyLog.ii("use cached configuration")
                    return myRealmConfiguration
                }
            }
        }
        MyLog.ii("create new configuration")
        val builder = D.a_2()
            .a("db.realm")
            .a(2L)

        myRealmConfiguration = builder.a()
        myContextForConfigurationRef = WeakReference(context)
        return myRealmConfiguration
    }

    internal fun getRealmInstance(context: Context): z {
        val configuration = getRealmConfiguration(context)
        // Throws NullPointerException if getRealmConfiguration returns null.
        return z.c(configuration!!)
    }

    /**
     * Filters on rowType, then wraps one did condition per id between query.a() and query.d(),
     * with query.k() between them, as in doDeleteDidTransaction. A null idList throws
     * NullPointerException. An empty list leaves nothing between the two calls.
     */
    internal fun _createCollectIdQuery(realm: z, rowType: RowType, idList: List<Long>?): M<RORawData> {
        val query = realm.d(RORawData::class.java)
        query.a("rowType", rowType.rawValue)
        query.a()
        for (i in 0 until idList!!.size) {
            val id = idList[i]
            if (i > 0) {
                query.k()
            }
            query.a("did", id)
        }
        query.d()
        return query
    }

    /**
     * Handles one batch inside its own beginTransaction and realm.s() pair, always as
     * RowType.STATUS; the return value is a character count, e.g. jsonText lengths 100 and 250
     * give 350.
     */
    internal fun commitStatusDumpInfo(realm: z, statusDumpInfoList: ArrayList<StatusDumpInfo>): Long {
        var totalSize: Long = 0
        realm.beginTransaction()
        for (info in statusDumpInfoList) {
            val json = info.jsonText
            setRawJson(realm, RowType.STATUS, info.id, json)
            totalSize += json.length.toLong()
        }
        realm.s()
        return totalSize
    }

    /**
     * Example: did 123 with rawValue 2 gives 1232. Pairs stay distinct only while rawValue is a
     * single digit from 0 to 9. A did above Long.MAX_VALUE / 10 wraps silently on multiplication.
     */
    internal fun createPk(rowType: RowType, did: Long): Long {
        val id = did * 10 + rowType.rawValue
        return id
    }

    /**
     * setRealmOomDetected runs for every throwable passed here; the out-of-memory text check only
     * adds an extra log line.
     */
    internal fun setFallbackToSQLiteFlag(context: Context, e: Throwable) {
        MyLog.i("setFallbackToSQLiteFlag")
        MyLog.i(" reason:[" + e.message + "]")
        DatabaseRepositoryImpl(context).setRealmOomDetected()
        val oom = "Out of memory".toUpperCase(Locale.US)
        // Both sides are uppercased with Locale.US, so "out of memory" and "Out Of Memory" both
        // match, whatever the device locale.
        if (e.message != null && e.message!!.toUpperCase(Locale.US).contains(oom)) {
            MyLog.ee("OOM Detected")
        }
    }

    /**
     * Only RealmException is caught and turned into false; anything else propagates to the
     * enclosing transaction handler. createdAt and updatedAt both get the same current time.
     */
    internal fun setRawJson(realm: z, rowType: RowType, did: Long, json: String?): Boolean {
        try {
            val data = RORawData()
            val now = System.currentTimeMillis()
            setRawDataFields(data, rowType, did, json, now, now)
            realm.d(data)
        } catch (e: RealmException) {
            MyLog.e(e)
            return false
        }

        return true
    }

    /**
     * Rows are deleted only when they are older than seven days and their did is absent from the
     * tab did list from SQLite; the did check ignores row type. The returned string is the timing
     * log dump.
     */
    fun doRemoveOldAndNotRelatedRawData(context: Context, db: SQLiteDatabase): String? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<String> {
override             fun run(realm: z?): String {
                val logger = SplitTimeLogger(true)

                // SQLiteDB から全タブの did 一覧を取得する
                val tabHomeStatusIdList = RawDataUtil.getAllTabRecordDid(logger, db)
                logger.add("get all did from RORawData (with updatedAt cond.)")
                val now = System.currentTimeMillis()
                // 7*24*60*60*1000 = 604,800,000 ms, which still fits in Int before toLong.
                val since = now - (7 * 24 * 60 * 60 * 1000).toLong()

                // realmDB の RORawData を7日前基準の updatedAt 条件付きで取得し、タブの did 一覧に存在しないものを削除対象にする
                val resultList = realm!!.d(RORawData::class.java)
                    .f()
                val allRawIdCount = resultList.size
                logger.add("got [" + allRawIdCount + "]")
                logger.add("start check dids (Java)")
                val deleteIdList = ArrayList<Long>()
                val deleteRowTypeList = ArrayList<RowType>()
                for (i in 0 until allRawIdCount) {
                    val data = resultList[i]!!
                    val id = data.did
                    if (data.updatedAt < since && !tabHomeStatusIdList.contains(id)) {
                        deleteIdList.add(id)
                        deleteRowTypeList.add(RowType.fromInt(data.rowType))
                    }
                }
                logger.add("end count[" + deleteIdList.size + "]")

                // Example: 12 candidates give batches of 5, 5 and 2, so doDeleteDidTransaction
                // runs three times.
                if (deleteIdList.size > 0) {
                    try {
                        // 5件ずつに分割して削除
                        val deleteIdListDivided = ArrayList<Long>()
                        val deleteRowTypeListDivided = ArrayList<RowType>()
                        for (i in 0 until deleteIdList.size) {
                            deleteIdListDivided.add(deleteIdList[i])
                            deleteRowTypeListDivided.add(deleteRowTypeList[i])
                            if (deleteIdListDivided.size >= 5) {
                                doDeleteDidTransaction(realm, deleteIdListDivided, deleteRowTypeListDivided, logger)
                                deleteIdListDivided.clear()
                                deleteRowTypeListDivided.clear()
                            }
                        }
                        // Sends the remaining items when the total is not a multiple of 5.
                        if (deleteIdListDivided.size >= 1) {
                            doDeleteDidTransaction(realm, deleteIdListDivided, deleteRowTypeListDivided, logger)
                        }
                    } catch (e: RuntimeException) {
                        MyLog.e(e)
                        setFallbackToSQLiteFlag(context, e)
                        throw e
                    } catch (e: Error) {
                        MyLog.e(e)
                        setFallbackToSQLiteFlag(context, e)
                        throw e
                    }
                } else {
                    logger.add("no matches")
                }

                // raw_data をクリア
                SQLiteUtil.doRemoveRawData(db)
                logger.add("cleared raw_data")

                // ログ出力して終了
                val result = logger.dump("doRemoveOldAndNotRelatedRawData")
                MyLog.d(result)
                return result
            }
        })
    }

    /**
     * Returns the subset of userIdSet that has DM_USER rows. Returns null when the instance is
     * null or a RealmException occurs.
     */
    fun getExistDMUserIds(context: Context, userIdSet: Set<Long>): Set<Long>? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<Set<Long>> {
override             fun run(realm: z?): Set<Long>? {
                if (realm == null) {
                    return null
                }
                // The set is copied into a list because _createCollectIdQuery reads ids by index.
                val query = _createCollectIdQuery(realm, RowType.DM_USER, ArrayList(userIdSet))
                val result = query.f()
                val existIdSet = HashSet<Long>()
                for (i in 0 until result.size) {
                    val existId = result[i]!!.did
                    existIdSet.add(existId)
                }
                return existIdSet
            }
        })
    }

    fun getRealmFileSize(context: Context): Long {
        val configuration = getRealmConfiguration(context)
        // The value from configuration.g() is used as a file path; File.length() gives 0 for a
        // missing file.
        val file = File(configuration!!.g()).length()
        return file
    }

    /**
     * Returns true only when an instance opens and the callback's 1 comes back. Any Throwable, or
     * a swallowed RealmException that yields null, gives false.
     */
    fun isValidDB(context: Context): Boolean {
        try {
            val result = runWithRealmInstance(context, object : RunnableWithRealmInstance<Long> {
override                 fun run(realm: z?): Long {
                    return 1
                }
            })
            return result != null && result == 1L
        } catch (t: Throwable) {
            MyLog.e(t)
            return false
        }

    }

    /**
     * Only STATUS and DM_EVENT rows are parsed into their maps; other row types are counted
     * without parsing. Rows with null json are skipped.
     */
    fun loadRawDataToMap(
        context: Context,
        rowType: RowType,
        ids: ArrayList<Long>?,
        statusMap: HashMap<Long, Status>?,
        dmEventMap: HashMap<Long, DirectMessage>?
    ): Int {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<Int> {
override             fun run(realm: z?): Int {
                var count = 0

                val query = _createCollectIdQuery(realm!!, rowType, ids)
                val results = query.f()
                for (i in 0 until results.size) {
                    val data = results[i]!!
                    val rawJson = data.json
                    val did = data.did
                    if (rawJson != null) {
                        try {
                            when (rowType) {
                                RowType.STATUS -> {
                                    val status = TwitterObjectFactory.createStatus(rawJson)
                                    statusMap!![did] = status
                                    count++
                                }
                                RowType.DM_EVENT -> {
                                    val dm = TwitterObjectFactory.createDirectMessage(rawJson)
                                    dmEventMap!![did] = dm
                                    count++
                                }
                                else -> count++
                            }
                        } catch (e: Exception) {
                            MyLog.e(e)
                        }

                    }
                }
                return count
            }
        }) ?: 0
    }

    fun loadRawJson(
        context: Context,
        rowType: RowType,
        id: Long
    ): String? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<String?> {
override             fun run(realm: z?): String? {
                return getRawJson(realm!!, rowType, id)
            }
        })
    }

    /**
     * Other exception types pass through both catches unchanged. On a RealmException, any result
     * already set is discarded and null is returned.
     */
    fun <T> runWithRealmInstance(context: Context, logic: RunnableWithRealmInstance<T>): T? {
        var result: T? = null
        try {
            Stats.useRealmAccessNoSuspend {
                // use closes the instance after logic.run returns or throws, so results must not
                // reference it afterwards.
                getRealmInstance(context).use { realm ->
                    result = logic.run(realm)
                }
            }
        } catch (e: RealmError) {
            MyLog.e("caught RealmError[" + RealmError::class.java.canonicalName + "]")
            MyLog.e(" reason:[" + e.message + "]")
            setFallbackToSQLiteFlag(context, e)
            MyLog.e(e)
            throw e
        } catch (e: RealmException) {
            MyLog.e("caught RealmException[" + RealmException::class.java.canonicalName + "]")
            MyLog.e(" reason:[" + e.message + "]")
            MyLog.e(e)
            result = null
        }

        return result
    }

    /**
     * dmJsonList and userJsonList are read by the same index as dmList and userList. A shorter
     * json list throws IndexOutOfBoundsException, which rolls back the whole transaction.
     */
    fun saveDMEventRawJson(context: Context, dmList: List<DirectMessage>?, dmJsonList: List<String>, userList: List<User>?, userJsonList: List<String>): Int {
        return executeTransaction(context,object : RunnableWithRealmInstance<Int> {
override             fun run(realm: z?): Int {
                var count = 0

                // save dm-events
                if (dmList != null) {
                    for (i in 0 until dmList.size) {
                        val dm = dmList[i]

                        // 個別にトランザクションを開始しないようにrealmインスタンスを引数で渡す
                        val json = dmJsonList[i]
                        setRawJson(realm!!, RowType.DM_EVENT, dm.id, json)
                        // Counts the attempt even when setRawJson returns false.
                        count++
                    }
                }

                // save dm-users
                if (userList != null) {
                    for (i in 0 until userList.size) {
                        val user = userList[i]

                        // 個別にトランザクションを開始しないようにrealmインスタンスを引数で渡す
                        val json = userJsonList[i]
                        setRawJson(realm!!, RowType.DM_USER, user.id, json)
                        count++
                    }
                }

                return count
            }
        }) ?: 0
    }

    /**
     * Uses runWithRealmInstance rather than executeTransaction because commitStatusDumpInfo opens
     * its own transaction per batch of 50. Batches already processed stay applied if a later one
     * fails.
     */
    fun saveRawData(context: Context, dumpInfoList: ArrayList<StatusDumpInfo>) {
        runWithRealmInstance(context,object : RunnableWithRealmInstance<Void> {
override             fun run(realm: z?): Void? {

                val now = System.currentTimeMillis()
                val total = dumpInfoList.size
                var count = 0
                // Example: 120 entries give batches at counts 50 and 100, then a final batch of
                // 20.
                val commitUnitCount = 50
                var totalSize: Long = 0
                val statusInfoList = java.util.ArrayList<StatusDumpInfo>(commitUnitCount)
                try {
                    for (info in dumpInfoList) {
                        statusInfoList.add(info)
                        count++
                        if (statusInfoList.size >= commitUnitCount) {
                            totalSize += commitStatusDumpInfo(realm!!, statusInfoList)
                            statusInfoList.clear()
                            MyLog.dd("commit[$count/$total]")
                        }
                    }
                    if (statusInfoList.size >= 1) {
                        totalSize += commitStatusDumpInfo(realm!!, statusInfoList)
                    }
                    MyLog.dd("commit[$total/$total]")
                } catch (e: RuntimeException) {
                    realm!!.p()
                    MyLog.e(e)
                    setFallbackToSQLiteFlag(context, e)
                    throw e
                } catch (e: Error) {
                    realm!!.p()
                    MyLog.e(e)
                    setFallbackToSQLiteFlag(context, e)
                    throw e
                }

                MyLog.dWithElapsedTime("realm, saveStatusDumpInfo: [" + count + "records][" + totalSize + "chars] elapsed[\t{elapsed}\tms]", now)

                return null
            }
        })
    }

    /**
     * A null json is rejected before any instance is opened; a null transaction result maps to
     * false.
     */
    fun saveRawJson(context: Context, rowType: RowType, did: Long, json: String?): Boolean {
        if (json == null) {
            MyLog.ww("json is null")
            return false
        }

        return executeTransaction(context,object : RunnableWithRealmInstance<Boolean> {
override             fun run(realm: z?): Boolean {
                return setRawJson(realm!!, rowType, did, json)
            }
        }) ?: false
    }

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

    fun compactRealmFile(context: Context) {
        val configuration = getRealmConfiguration(context)
        z.a(configuration!!)
    }

    /**
     * RowType.INVALID means no row type filter, so every row is counted. Returns null if a
     * RealmException occurs.
     */
    fun countRawJson(context: Context, rowType: RowType): Int? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<Int> {
override             fun run(realm: z?): Int {
                var count = 0
                if (realm != null) {
                    val query = realm.d(RORawData::class.java)
                    if (rowType != RowType.INVALID) {
                        query.a("rowType", rowType.rawValue)
                    }
                    val result = query.c()
                    count = result.toInt()
                }
                return count
            }
        })
    }

    /**
     * As in countRawJson, INVALID removes every row; the result is whatever results.a() returns.
     */
    fun deleteRawJson(context: Context, rowType: RowType): Boolean {
        return executeTransaction(context,object : RunnableWithRealmInstance<Boolean> {
override             fun run(realm: z?): Boolean {
                if (realm != null) {
                    val query = realm.d(RORawData::class.java)
                    if (rowType != RowType.INVALID) {
                        query.a("rowType", rowType.rawValue)
                    }
                    val result = query.f()
                    return result.a()
                } else {
                    return false
                }
            }
        }) ?: false
    }

    /**
     * An IllegalStateException from z.b is logged and swallowed, so callers cannot tell whether it
     * succeeded.
     */
    fun deleteRealmFile(context: Context) {
        MyLog.dd("deleteRealm")
        try {
            val configuration = getRealmConfiguration(context)
            z.b(configuration!!)
        } catch (e: IllegalStateException) {
            MyLog.e(e)
        }

    }
}
