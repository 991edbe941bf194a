/*
 * Stores raw JSON text for statuses, direct-message events and users as RORawData rows in a Realm
 * file, and reads it back. Each row is keyed by a primary key built from its did and RowType. Each
 * public operation goes through runWithRealmInstance, runWithRealmInstance2 or executeTransaction,
 * which take the configuration from getRealmConfiguration, open an instance, run the given block
 * and close the instance with use. A RealmException in the block becomes a null result. A
 * RealmError, or any failure inside a transaction, batch save or sweep, calls
 * setFallbackToSQLiteFlag before it is rethrown.
 */
package com.fennoria.db_impl.realm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.StatusDumpInfo
import com.fennoria.db_impl.DatabaseRepositoryImpl
import com.fennoria.db_impl.RawDataUtil
import com.fennoria.db_impl.SQLiteUtil
import com.fennoria.db_realm.RORawData
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import io.realm.RealmQuery
import io.realm.exceptions.RealmError
import io.realm.exceptions.RealmException
import io.realm.l_2
import io.realm.o_2
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.toCommaSeparatedString
import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User

class RealmRawDataStore(private val logger: MyLogger) {

    /**
     * Configuration cached by getRealmConfiguration; it is reused only while the Context stored
     * beside it is the same object as the caller's.
     */
    private var myRealmConfiguration: o_2? = null
    /**
     * Held weakly so the cache does not keep the Context alive; once it is cleared or a different
     * Context is passed, the next call builds a new configuration.
     */
    private var myContextForConfigurationRef: WeakReference<Context>? = null

    /**
     * Filters RORawData on rowType and did, and returns the json of the row that m() yields, or
     * null when m() yields null.
     */
    private fun getRawJson(realm: l_2, rowType: RowType, did: Long): String? {
        val rd = realm.G0(RORawData::class.java)
            .h("rowType", rowType.rawValue)
            .i("did", did)
            .m()

        return rd?.getJson()
    }

    private fun getRealmConfiguration(context: Context): o_2 {
        logger.ii("start")

        // Read once into a local so the null check and the return act on the same value.
        val cashedConfiguration = myRealmConfiguration
        if (cashedConfiguration != null) {
            // チェック用にrealmのConfigurationにセットしたContextと同じContextであることを確認する
            // メモリリーク対策でContextを保持しないようにする（＝弱参照で保持する）
            // *** WeakReferenceからcontextを取り出す時だけ強参照になるのでさっさと使い切るようにする
            if (myContextForConfigurationRef?.get() === context) {
                logger.ii("use cached configuration")
                return cashedConfiguration
            }
        }

        // Reached on the first call, after the weak Context has been cleared, or when a different
        // Context object is passed; the new configuration replaces the cached one.
        logger.ii("create new configuration")

        val realmConfig = o_2.a_2() // Builds a standard configuration
                .c("db.realm")
                .d(2)
                .a() // Builds the configuration

        // メモリリーク対策でContextを保持しないようにする
        myRealmConfiguration = realmConfig
        myContextForConfigurationRef = WeakReference(context)

        return realmConfig
    }

    /**
     * Every caller closes the returned instance: the run wrappers do it through use.
     */
    private fun getRealmInstance(context: Context): l_2 {
        val realmConfig = getRealmConfiguration(context)
        val realm = l_2.o0(realmConfig) // Opens the realm defined by the configuration
        return realm
    }

    /**
     * Passes the same cached configuration to l_2.f, so it acts on the file that the other methods
     * open.
     */
    fun compactRealmFile(context: Context) {
        val realmConfig = getRealmConfiguration(context)
        l_2.f(realmConfig)
    }

    /**
     * Fills every stored field; the primary key comes from createPk, so two calls with the same
     * rowType and did give the same key.
     */
    fun setRawDataFields(rd: RORawData, rowType: RowType, did: Long, json: String?, createdAt: Long, updatedAt: Long) {
        // 1x 主キーのセット
        rd.setPk(createPk(rowType, did))

        // 2x 値のセット
        rd.setRowType(rowType.rawValue)
        rd.setDid(did)
        rd.setJson(json)
        rd.setCreatedAt(createdAt)
        rd.setUpdatedAt(updatedAt)
    }

    /**
     * For example did 123 with a rawValue of 2 gives 123 * 10 + 2 = 1232.
     */
    private fun createPk(rowType: RowType, did: Long): Long {
        return did * 10 + rowType.rawValue
    }

    /**
     * Block interface used by runWithRealmInstance and executeTransaction; the realm argument is
     * declared nullable, so implementations either check it or use !!.
     */
    interface RunnableWithRealmInstance<T> {
        fun run(realm: l_2?): T
    }

    /**
     * Realmインスタンスを取得してブロックを実行する。
     *
     * ブロック内でRealmExceptionが発生した場合はnullを返す。
     * RealmErrorの場合はエラーフラグをセットして再スローする。
     */
    private fun <T> runWithRealmInstance(context: Context, instance: RunnableWithRealmInstance<T>): T? {
        // Stats.useRealmAccessNoSuspend wraps the whole open, run and close sequence, so its
        // result is the block's result.
        try {
            return Stats.useRealmAccessNoSuspend {
                val realm = getRealmInstance(context)
                realm.use {
                    instance.run(it)
                }
            }
        } catch (e: RealmError) {
            logger.e("caught RealmError[" + RealmError::class.java.canonicalName + "]")
            logger.e(" reason:[" + e.message + "]")
            // Only this non-suspend wrapper sets the fallback flag for a RealmError;
            // runWithRealmInstance2 only logs it and rethrows.
            setFallbackToSQLiteFlag(context, e)
            logger.e(e)
            throw e
        } catch (e: RealmException) {
            logger.e("caught RealmException[" + RealmException::class.java.canonicalName + "]")
            logger.e(" reason:[" + e.message + "]")
            logger.e(e)
            // Callers read null as failure: deleteRawJson and saveRawJson turn it into false,
            // loadRawDataToMap and saveDMEventRawJson turn it into 0.
            return null
        }
    }

    /**
     * runWithRealmInstance の suspend 版
     */
    suspend fun <T> runWithRealmInstance2(context: Context, logic: suspend (l_2) -> T): T? {
        try {
            return Stats.useRealmAccess {
                val realm = getRealmInstance(context)
                realm.use {
                    logic(it)
                }
            }
        } catch (e: RealmError) {
            logger.e("caught RealmError[${RealmError::class.java.canonicalName}]")
            logger.e(" reason:[${e.message}]")
            logger.e(e)
            throw e
        } catch (e: RealmException) {
            logger.e("caught RealmException[${RealmException::class.java.canonicalName}]")
            logger.e(" reason:[${e.message}]")
            logger.e(e)
            return null
        }
    }

    /**
     * トランザクション実行
     *
     * ブロック内で例外が発生した場合はエラーフラグをセットしてロールバックし、再スローする。
     */
    private fun <T> executeTransaction(context: Context, instance: RunnableWithRealmInstance<T>): T? {
        // Runs inside runWithRealmInstance, so a RuntimeException that is also a RealmException is
        // rethrown here and then becomes a null result there, with the fallback flag already set.
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<T> {
            override fun run(realm: l_2?): T {
                // Calls beginTransaction before the block; on success e() is called and the
                // block's result is returned.
                realm!!.beginTransaction()
                try {
                    val result = instance.run(realm)
                    realm.e()
                    return result

                } catch (e: RuntimeException) {
                    // ロールバック
                    setFallbackToSQLiteFlag(context, e)
                    realm.a()
                    throw e
                } catch (e: Error) {
                    // ロールバック
                    setFallbackToSQLiteFlag(context, e)
                    realm.a()
                    throw e
                }
            }
        })
    }

    /**
     * Called for every caught failure, OOM or not; the OOM check below only adds a log line.
     */
    internal fun setFallbackToSQLiteFlag(context: Context, e: Throwable) {
        logger.i("setFallbackToSQLiteFlag")
        logger.i(" reason:[" + e.message + "]")

        // 次回以降はSQLiteにフォールバックする
        DatabaseRepositoryImpl(context, logger).setRealmOomDetected()

        // OOM検出
        e.message?.let {
            // Compares in upper case, so a message containing "out of memory" in any case matches
            // "OUT OF MEMORY".
            if (it.uppercase(Locale.US).contains("Out of memory".uppercase(Locale.US))) {
                logger.ee("OOM Detected")
            }
        }
    }

    /**
     * 1件ずつレコードを追加します。
     *
     * ここではcommitしません。
     * 呼び出し側で必ずcommitするようにして下さい。
     */
    internal fun setRawJson(realm: l_2, rowType: RowType, did: Long, json: String): Boolean {

        // Only a RealmException is caught here; any other exception reaches the caller's
        // transaction handling.
        try {
            // 1x インスタンス生成
            val rd = RORawData()

            // 2x 値のセット
            val now = System.currentTimeMillis()
            // Both timestamps get the same time, so createdAt is reset whenever an existing key is
            // written again.
            setRawDataFields(rd, rowType, did, json, now, now)

            // 3x 保存 (同じプライマリキーが存在する場合は更新する)
            realm.w0(rd)

            return true

        } catch (e: RealmException) {
            logger.e(e)
            return false
        }
    }

    //
    // 渡されたリストの生JSONをまとめてコミットする
    //
    internal fun commitStatusDumpInfo(realm: l_2, infoList: ArrayList<StatusDumpInfo>): Long {
        // Counts characters of JSON, not bytes and not rows.
        var commitLength: Long = 0

        // 0x
        realm.beginTransaction()

        // 1x 生JSONの挿入
        for (info in infoList) {

            // The Boolean from setRawJson is ignored, so a row that failed still adds its length
            // to the total.
            setRawJson(realm, RowType.STATUS, info.did, info.json)
            commitLength += info.json.length.toLong()
        }

        // 2x commit
        realm.e()

        return commitLength
    }

    /**
     * Works in batches: 120 statuses give commitStatusDumpInfo calls of 50, 50 and 20 rows, each
     * with its own beginTransaction and e().
     */
    fun saveStatuses(context: Context, dumpInfoList: ArrayList<StatusDumpInfo>) {

        runWithRealmInstance(context, object : RunnableWithRealmInstance<Void?> {
            override fun run(realm: l_2?): Void? {
                val startTime = System.currentTimeMillis()
                val total = dumpInfoList.size
                var insertLength: Long = 0
                var insertRecords = 0
                try {
                    // Reused buffer for one batch; it is cleared after every full batch.
                    val infoList = ArrayList<StatusDumpInfo>(50)
                    for (info in dumpInfoList) {

                        // ひとまとめのリストに入れる
                        infoList.add(info)
                        insertRecords++

                        // 指定された個数以上になったらまとめてcommit
                        if (infoList.size >= 50) {
                            // 1xまとめて保存(50件ずつコミットを行う)
                            insertLength += commitStatusDumpInfo(realm!!, infoList)

                            // 2x 配列のクリア
                            infoList.clear()

                            logger.dd("commit[$insertRecords/$total]")
                        }

                    }// for...

                    // 最後が50件になっていなかったときのfallback
                    // 全体で50件に満たない場合はここだけが実行される
                    if (infoList.size >= 1) {
                        // 3x 保存
                        insertLength += commitStatusDumpInfo(realm!!, infoList)
                    }

                    // Also logged when dumpInfoList is empty; then no batch runs and nothing is
                    // written.
                    logger.dd("commit[$total/$total]")

                } catch (e: RuntimeException) {
                    // a() is the call that executeTransaction makes in its rollback branch;
                    // batches committed before the failure are not touched here.
                    realm!!.a()
                    logger.e(e)

                    setFallbackToSQLiteFlag(context, e)
                    throw e
                } catch (e: Error) {
                    realm!!.a()
                    logger.e(e)

                    setFallbackToSQLiteFlag(context, e)
                    throw e
                }

                // The {elapsed} placeholder is left for dWithElapsedTime to fill from startTime.
                logger.dWithElapsedTime("realm, saveStatusDumpInfo: [${insertRecords}records][${insertLength}chars] elapsed[\t{elapsed}\tms]", startTime)

                return null
            }
        })

    }

    /**
     * Uses the fixed internal path "db.realm", not the path from the configuration that
     * getRealmFileSize uses. Integer division rounds down, so 2,500,000 bytes give 2441 before
     * toCommaSeparatedString formats it, and 1000 bytes give 0KB.
     */
    fun getFileSize(): String {
        val realmDefaultFile = File(StorageUtil.makeInternalDataFileFullPath("db.realm"))
        if (!realmDefaultFile.exists()) {
            return "0B"
        }
        val size = (realmDefaultFile.length() / 1024).toCommaSeparatedString + "KB"
        return size
    }

    fun getRealmFileSize(context: Context): Long {
        val realmConfig = getRealmConfiguration(context)
        // Path taken from the cached configuration; File.length returns 0 when that file does not
        // exist.
        val realmFilePath = realmConfig.k()
        val realmDefaultFile = File(realmFilePath)

        val size = realmDefaultFile.length()

        return size
    }

    /**
     * RowType.INVALID drops the rowType filter, so every RORawData row is a target; a null result
     * from the wrapper becomes false.
     */
    fun deleteRawJson(context: Context, rowType: RowType): Boolean {
        return executeTransaction(context, object : RunnableWithRealmInstance<Boolean> {
            override fun run(realm: l_2?): Boolean {
                if (realm == null) {
                    return false
                }

                val query = realm.G0(RORawData::class.java)
                // Filters on the rawValue, as every other query in this class does.
                val rows = (if (rowType != RowType.INVALID) query.h("rowType", rowType.rawValue) else query)
                        .l()

                return rows.d()
            }
        }) ?: false
    }

    /**
     * Gets the configuration first because no instance is held, then passes it to l_2.u; an
     * IllegalStateException from either step is only logged.
     */
    fun deleteRealmFile(context: Context) {
        logger.dd("deleteRealm")
        try {
            // 0x インスタンスは持っていないので初期化処理を行う
            val realmConfig = getRealmConfiguration(context)

            l_2.u(realmConfig)

        } catch (e: IllegalStateException) {
            logger.e(e)
        }

    }

    /**
     * dids and rowTypes are parallel lists: the key for index i is createPk(rowTypes[i], dids[i]).
     * Callers pass between 1 and 5 entries.
     */
    internal fun doDeleteDidTransaction(realm: l_2, dids: java.util.ArrayList<Long>, rowTypes: java.util.ArrayList<RowType>, stl: SplitTimeLogger) {
        realm.j0 { realm1 ->
            stl.add("make Realm query")

            var query = realm1.G0(RORawData::class.java)

            // Chains one pk condition per entry, joined by s(); three entries give pk == k0, s(),
            // pk == k1, s(), pk == k2.
            for ((i, did) in dids.withIndex()) {
                val rowType = rowTypes[i]
                if (i > 0) {
                    query = query.s() // or
                }
                query = query.i("pk", createPk(rowType, did))
            }

            stl.add("prepared, querying")
            val deleteTargets = query.l()
            stl.add("done, start deleting[" + deleteTargets.size + "]")

            // Size read before d() is called, so the log line shows how many rows were matched.
            val count = deleteTargets.size
            deleteTargets.d()

            stl.add("done[$count]")
        }
    }

    /**
     * 一週間以上前の、かつどのタブにも登録されていないデータを削除する。
     */
    fun doRemoveOldAndNotRelatedRawData(
        context: Context,
        db: SQLiteDatabase
    ): String? {
        // Returns the SplitTimeLogger dump, or null when the block throws a RealmException.
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<String?> {
            override fun run(realm: l_2?): String? {
                val stl = SplitTimeLogger(true)

                // 0x 各テーブルのdidを取得する->didに存在しないもの
                val allAvailableDids =
                    RawDataUtil.getAllTabRecordDid(stl, db)

                // 0x 生JSONデータから削除対象のレコードを取得する
                // 最終更新時刻が一週間以上前のレコードを対象とする
                stl.add("get all did from RORawData (with updatedAt cond.)")
                // 604800 seconds times 1000 gives 604,800,000 ms; rows are compared with the
                // current time minus that amount.
                val oldMs = 604800 * 1000L // 604800sec(1week)
                val oldTime = System.currentTimeMillis() - oldMs

                val targetRecords = realm!!.G0(RORawData::class.java)
                        .r("updatedAt", oldTime)
                        .l()

                stl.add("got [" + targetRecords.size + "]")

                stl.add("start check dids (Java)")
                val sweepDids = ArrayList<Long>()
                val sweepRowTypes = ArrayList<RowType>()
                for (r in targetRecords) {
                    // A row is swept if its did is in no tab, whatever its rowType, because only
                    // the did is checked.
                    if (!allAvailableDids.contains(r.getDid())) {
                        sweepDids.add(r.getDid())
                        sweepRowTypes.add(RowType.fromInt(r.getRowType()))
                    }
                }
                stl.add("end count[" + sweepDids.size + "]")

                // 1x レコードの削除
                if (sweepDids.size > 0) {
                    // With 12 matches the loop calls doDeleteDidTransaction for entries 1–5 and
                    // 6–10, and the check after the loop handles the last 2.
                    try {
                        // こまめにデータを削除する（5件ごと）
                        val iterParDel = ArrayList<Long>()
                        val rowTypesParDel = java.util.ArrayList<RowType>()
                        for (i in sweepDids.indices) {
                            iterParDel.add(sweepDids[i])
                            rowTypesParDel.add(sweepRowTypes[i])

                            if (iterParDel.size >= 5) {
                                doDeleteDidTransaction(realm, iterParDel, rowTypesParDel, stl)

                                iterParDel.clear()
                                rowTypesParDel.clear()
                            }
                        }
                        // Deletes the remainder of fewer than 5 that the loop left behind.
                        if (iterParDel.size >= 1) {
                            doDeleteDidTransaction(realm, iterParDel, rowTypesParDel, stl)
                        }
                    } catch (e: RuntimeException) {
                        logger.e(e)
                        setFallbackToSQLiteFlag(context, e)
                        throw e
                    } catch (e: Error) {
                        logger.e(e)
                        setFallbackToSQLiteFlag(context, e)
                        throw e
                    }

                } else {
                    stl.add("no matches")
                }

                // 2x 古いRawJSONデータの削除
                SQLiteUtil.doRemoveRawData(db)
                stl.add("cleared raw_data")

                return stl.dump("doRemoveOldAndNotRelatedRawData(Realm)")
            }
        })
    }

    /**
     * Only the map for the requested rowType is used and it must be non-null; for other row types
     * rows are counted but stored nowhere. Rows whose JSON fails to parse are logged and not
     * counted.
     */
    fun loadRawDataToMap(
        context: Context,
        rowType: RowType,
        ids: ArrayList<Long>?,
        statusMap: HashMap<Long, Status>?,
        dmEventMap: HashMap<Long, DirectMessage>?
    ): Int {
        val loadedCount = runWithRealmInstance(context, object : RunnableWithRealmInstance<Int> {
            override fun run(realm: l_2?): Int {
                var loadedCount = 0
                // ids must be non-null, because _createCollectIdQuery applies !! to it.
                val rows = _createCollectIdQuery(realm!!, rowType, ids).l()
                rows.forEach { row ->
                    val partialJson = row.getJson()
                    val did = row.getDid()
                    if (partialJson != null) {
                        try {
                            when (rowType) {
                                RowType.STATUS -> {
                                    val status = TwitterObjectFactory.createStatus(partialJson)
                                    // Keyed by did, so a second row with the same did overwrites
                                    // the first.
                                    statusMap!![did] = status
                                }

                                RowType.DM_EVENT -> {
                                    val dm2 = TwitterObjectFactory.createDirectMessage(partialJson)
                                    dmEventMap!![did] = dm2
                                }

                                else -> {}
                            }

                            loadedCount++

                        } catch (e: Exception) {
                            logger.e(e)
                        }
                    }
                }
                return loadedCount
            }
        })

        // A RealmException while loading gives 0, the same as no rows.
        return loadedCount ?: 0
    }

    /**
     * Builds a rowType condition followed by one did condition per id, joined by s(), between the
     * a() and f() calls.
     */
    private fun _createCollectIdQuery(
        realm: l_2,
        rowType: RowType,
        ids: List<Long>?
    ): RealmQuery<RORawData> {
        var query = realm.G0(RORawData::class.java)
            .h("rowType", rowType.rawValue)
            .a()
        // expand OR condition
        ids!!.forEachIndexed { i, did ->
            if (i > 0) {
                query = query.s() // or
            }
            query = query.i("did", did)
        }
        return query.f()
    }

    /**
     * Returns the subset of userIdSet that has a DM_USER row, or null when the wrapper fails.
     */
    fun getExistDMUserIds(context: Context, userIdSet: Set<Long>): Set<Long>? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<Set<Long>?> {
            override fun run(realm: l_2?): Set<Long>? {
                if (realm == null) {
                    return null
                }
                val query = _createCollectIdQuery(realm, RowType.DM_USER, ArrayList(userIdSet))
                val rows = query.l()
                val resultIdSet = HashSet<Long>()
                rows.forEach { row ->
                    resultIdSet.add(row.getDid())
                }

                return resultIdSet
            }
        })
    }

    /**
     * The block only returns 1, so this tests that the Realm opens and closes. A RealmException
     * gives null and a RealmError is caught below, so both give false.
     */
    fun isValidDB(context: Context): Boolean {
        return try {
            logger.dd("check start")

            val result = runWithRealmInstance(context, object : RunnableWithRealmInstance<Long> {
                override fun run(realm: l_2?): Long {
                    return 1L
                }
            })

            logger.dd("check done")

            result != null && result == 1L

        } catch (throwable: Throwable) {
            logger.dd("check failed")
            logger.e(throwable)
            false
        }

    }

    /**
     * Returns null both when no row exists and when the wrapper catches a RealmException.
     */
    fun loadRawJson(context: Context, rowType: RowType, id: Long): String? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<String?> {
            override fun run(realm: l_2?): String? {
                return getRawJson(realm!!, rowType, id)
            }
        })
    }

    /**
     * A null json is rejected before any Realm access. Otherwise the result is setRawJson's
     * Boolean, or false when the transaction fails with a RealmException.
     */
    fun saveRawJson(context: Context, rowType: RowType, did: Long, json: String?): Boolean {
        if (json == null) {
            logger.ww("json is null")
            return false
        }

        return executeTransaction(context, object : RunnableWithRealmInstance<Boolean> {
            override fun run(realm: l_2?): Boolean {
                return setRawJson(realm!!, rowType, did, json)
            }
        }) ?: false

    }

    /**
     * RowType.INVALID counts every row. The result is c() converted to Int, or null when the
     * wrapper catches a RealmException.
     */
    fun countRawJson(context: Context, rowType: RowType): Int? {
        return runWithRealmInstance(context, object : RunnableWithRealmInstance<Int> {
            override fun run(realm: l_2?): Int {
                if (realm == null) {
                    return 0
                }
                val query = realm.G0(RORawData::class.java)
                    .let { query ->
                        if (rowType != RowType.INVALID) {
                            query.h("rowType", rowType.rawValue)
                        } else {
                            query
                        }
                    }
                return query.c().toInt()
            }
        })
    }

    /**
     * Each list is paired with its JSON list by index, so each JSON list must be at least as long
     * as its object list. Everything is written in one transaction.
     */
    fun saveDMEventRawJson(
        context: Context,
        dmList: List<DirectMessage>?,
        dmJsonList: List<String>,
        userList: List<User>?,
        userJsonList: List<String>
    ): Int {
        return executeTransaction(context, object : RunnableWithRealmInstance<Int> {
            override fun run(realm: l_2?): Int {
                var savedCount = 0
                if (dmList != null) {
                    for (i in dmList.indices) {
                        val dm = dmList[i]
                        val json = dmJsonList[i]
                        setRawJson(realm!!, RowType.DM_EVENT, dm.id, json)
                        // Counts every attempt, including rows for which setRawJson returned
                        // false.
                        savedCount++
                    }
                }

                if (userList != null) {
                    for (i in userList.indices) {
                        val user = userList[i]
                        val json = userJsonList[i]
                        setRawJson(realm!!, RowType.DM_USER, user.id, json)
                        savedCount++
                    }
                }
                return savedCount
            }
        }) ?: 0
    }
}
