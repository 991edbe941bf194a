/*
 * Stores raw JSON records keyed by (row_type, did) in the SQLite file raw_data.db, which has a
 * plain-text raw_data table and a compressed_raw_data table of compressed blobs. Every insert in
 * this class goes to compressed_raw_data, and reads try that table first, falling back to raw_data
 * for dids it did not yield. migrateToCompressedRawData copies raw_data into the compressed table
 * and then empties it. doRemoveOldAndNotRelatedRawData prunes compressed rows older than a week
 * that no tab_record row in a separate metadata database refers to. All access goes through one
 * process-wide RawDataDatabaseHelper, and writable opens are retried up to ten times.
 */
package com.fennoria.db_util

import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.MatrixCursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import android.text.format.DateUtils
import com.fennoria.db_api.JsonCompressUtil
import com.fennoria.db_api.JsonDumpDataByLong
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.RawDumpInfo
import com.fennoria.db_api.listdata.MkyListDataUtil
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.delay
import java.io.File

/**
 * Holds only a logger; the database itself comes from the RawDataDatabaseHelper singleton, so all
 * instances share one helper.
 */
class SQLiteRawDataStore(private val logger: MyLogger) {

    // 指定したレコード群を削除する
    suspend fun deleteRecords(context: Context, records: List<Pair<RowType, String>>) {
        // Groups dids by RowType so that each type gets delete statements with its own row_type
        // condition. Example: [(A,"1"),(B,"2"),(A,"3")] becomes {A:["1","3"], B:["2"]}. Duplicate
        // dids stay as repeated list entries.
        val deleteMap: MutableMap<RowType, MutableList<String>> = HashMap()
        for ((rawValue, did) in records) {
            val list = deleteMap.getOrPut(rawValue) {
                ArrayList()
            }
            list.add(did)
        }
        deleteRawDataRecords(context, deleteMap)
    }

    /**
     * Unlike the writable path, this does no retry, so an open failure surfaces directly to the
     * caller.
     */
    fun getReadableDatabase(context: Context): SQLiteDatabase {
        return RawDataDatabaseHelper.getInstance(context, logger).readableDatabase
    }

    /**
     * Opens a writable database with retries and runs the block through
     * SQLiteUtil.transactionWithDBAccessCount, passing its result back. A null result means no
     * database was returned, and callers such as deleteAllRawData turn that into a default.
     */
    private fun <T : Any> transactionWithDBAccessCountForRawData(
        context: Context,
        block: (SQLiteDatabase) -> T
    ): T? {
        val database = getWritableDatabaseWithRetry(context) ?: return null
        return SQLiteUtil.transactionWithDBAccessCount(database) {
            block(database)
        }
    }

    // いらない生JSONレコードがあれば削除する
    fun doRemoveOldAndNotRelatedRawData(context: Context, metaDb: SQLiteDatabase, messageCallback: (message: String) -> Unit): String {
        // The callback only reports progress text, so it can drive a UI label while this runs.
        messageCallback("Preparing...(getting all tab record dids)")
        val splitLogger = SplitTimeLogger(true)

        // 1) タブ取得済みStatusの ids を取得 -> keepIds
        val keepIds = getAllTabRecordRealDid(splitLogger, metaDb)

        // 2) 指定したtableの古いレコードのうち keepIds 以外を削除する
        val deleteResult = doRemoveOldAndNotRelatedRawDataIn(context, keepIds, messageCallback)

        // Joins the timing dump of the keep-set gathering with the result string of the delete
        // phase.
        return splitLogger.dump("getAllTabRecordRealDid") + "\n\n" + deleteResult
    }

    // 指定したtableの古いレコードのうち、指定したdidに含まれないものを削除する
    private fun doRemoveOldAndNotRelatedRawDataIn(
        context: Context,
        writeLikeRegex: Set<String>,
        messageCallback: (message: String) -> Unit
    ): String {
        val tableName = "compressed_raw_data"
        val splitLogger = SplitTimeLogger(true)
        val title = "doRemoveOldAndNotRelatedRawData($tableName)"

        // 該当columnの全dIDをロードする
        splitLogger.add("get all did from $tableName (with updatedAt cond.)")
        // The same writable handle is reused for the batched deletes below. The "cannot open db"
        // text is returned in place of a timing dump.
        val database = getWritableDatabaseWithRetry(context) ?: return "cannot open db"
        // Paired with Stats.incClosedDBAccessCount in the finally block, which runs on every path
        // out of the try.
        Stats.sDBAccessingCount++
        val ids: ArrayList<String> = ArrayList()
        try {
            // WEEK_IN_MILLIS is 604,800,000, so at now = 1,000,000,000,000 the threshold is
            // 999,395,200,000, and only rows with an updated_at below it are candidates.
            val oldThresholdTimestamp = System.currentTimeMillis() - 1 * DateUtils.WEEK_IN_MILLIS   // 1週間より古いもの

            messageCallback("Counting...")
            val countSql = "SELECT count(*) FROM $tableName"
            // The count taken here fixes how many pages are read, so rows inserted during the scan
            // can be missed. ensureCapacity sizes the list for the case where every row is old.
            val totalCount = SQLiteUtil.getIntVal(database, countSql, null, 0)
            splitLogger.add(" counted, start rows selection... [${totalCount}]")
            if (totalCount > 0) {
                ids.ensureCapacity(totalCount)
                var offset = 0
                // Pages through the table 10,000 rows at a time. With 25,000 rows the offsets are
                // 0, 10,000 and 20,000, and the last page returns 5,000 rows.
                while (offset < totalCount) {
                    messageCallback("Selecting... ($offset/$totalCount)")
                    val limit = 10000
                    val sql = "SELECT did, updated_at FROM $tableName LIMIT $limit OFFSET $offset"
                    val cursor = database.rawQuery(sql, null)
                    val gotCount = cursor.count
                    splitLogger.add(" requested, start gathering... [n=$gotCount, offset=$offset, all=$totalCount]")
                    // The offset moves on before the page is read, so the progress log clamps it.
                    // Example: after the third page, 30,000 is shown as 25,000/25,000.
                    offset += limit
                    cursor.moveToFirst()

                    // 1カラム目にdid, 2カラム目にupdated_atがある
                    for (i in 0 until gotCount) {
                        // The age filter runs in Kotlin rather than in a WHERE clause. Column 1 is
                        // updated_at and column 0 is did.
                        val updatedAt = cursor.getLong(1)
                        if (updatedAt < oldThresholdTimestamp) {
                            val id = cursor.getString(0)
                            ids.add(id)
                        }
                        cursor.moveToNext()
                    }
                    cursor.close()
                    splitLogger.add(" gathered: 古いレコード=[${ids.size}], (" + offset.coerceAtMost(totalCount) + "/$totalCount)")
                }
            }
        } catch (e: IllegalStateException) {
            // A cursor error ends the scan early, but the ids gathered so far are still checked
            // and deleted below.
            logger.ee(e)
        } catch (e: CursorIndexOutOfBoundsException) {
            logger.ee(e)
        } finally {
            Stats.incClosedDBAccessCount()
        }
        // The list is also empty when every row is newer than a week, not only when the table is
        // empty.
        if (ids.isEmpty()) {
            // なにもしない
            splitLogger.add("no records in $tableName")
            return splitLogger.dump(title)
        }

        // 該当columnの全dIDと比較する
        val noMatchIds: MutableList<String> = ArrayList()
        messageCallback("Checking...")
        // Keeps only the old dids that are absent from the set passed in as writeLikeRegex. Lookup
        // in that HashSet is constant time per id.
        var i = 0
        val idsSize = ids.size
        while (i < idsSize) {
            val id = ids[i]
            if (!writeLikeRegex.contains(id)) {
                noMatchIds.add(id)
            }
            i++
        }
        splitLogger.add("done check dids (Java) count[" + noMatchIds.size + "]")

        // 一致しないレコードを削除する
        if (noMatchIds.size > 0) {
            // Deletes in batches of 50. With 120 unmatched ids, batches go out at j = 49 and j =
            // 99, and the remaining 20 go out after the loop.
            val noMatchIdsOneTransaction: MutableList<String> = ArrayList()
            var j = 0
            val noMatchIdsSize = noMatchIds.size
            while (j < noMatchIdsSize) {
                noMatchIdsOneTransaction.add(noMatchIds[j])
                if (noMatchIdsOneTransaction.size >= 50) {
                    // 50件ずつ小分けにして削除する
                    messageCallback("Deleting...(" + j + "/" + noMatchIds.size + ")")
                    doDeleteDidTransaction(database, noMatchIdsOneTransaction, splitLogger, tableName)
                    noMatchIdsOneTransaction.clear()
                }
                j++
            }
            // Flushes the final partial batch. It is empty when the count is an exact multiple of
            // 50.
            if (noMatchIdsOneTransaction.size >= 1) {
                doDeleteDidTransaction(database, noMatchIdsOneTransaction, splitLogger, tableName)
            }
        } else {
            splitLogger.add("no matches")
        }
        messageCallback("Done.")
        return splitLogger.dump(title)
    }

    // タブレコードから実didを全て取得する（タブで参照している情報）
    private fun getAllTabRecordRealDid(
        splitLogger: SplitTimeLogger,
        metaDb: SQLiteDatabase
    ): Set<String> {
        splitLogger.add("start gather dids (SQLite)")
        val sql = "SELECT did, record_data FROM tab_record"
        // Reads every tab_record row from metaDb, a separate database supplied by the caller, not
        // from raw_data.db.
        val cursor = metaDb.rawQuery(sql, null)
        val size = cursor.count
        val answer = HashSet<String>(size)
        if (size > 0) {
            try {
                cursor.moveToFirst()
                for (i in 0 until size) {
                    // The tab row's own did is kept unless MkyListDataUtil extracts a non-null
                    // real did from record_data, which then replaces it.
                    var did = cursor.getString(0)
                    val recordData = cursor.getString(1)
                    val misskeyRealDid = MkyListDataUtil.getMisskeyRealDidFromRecordData(recordData)
                    misskeyRealDid?.did?.let {
                        did = it
                    }
                    answer.add(did)
                    cursor.moveToNext()
                }
            } catch (e: IllegalStateException) {
                // On a cursor error the partial set gathered so far is returned, so fewer dids are
                // protected from deletion.
                logger.ee(e)
            } catch (e: CursorIndexOutOfBoundsException) {
                logger.ee(e)
            }
        }
        cursor.close()
        splitLogger.add("end [$size]")
        return answer
    }

    private fun doDeleteDidTransaction(
        db: SQLiteDatabase?,
        dids: List<String>,
        splitLogger: SplitTimeLogger,
        table: String
    ) {
        // Callers in this class pass a non-null handle. A null one is only logged and the batch is
        // skipped.
        if (db == null) {
            logger.ee("db is null")
            return
        }
        // Each batch gets its own transaction wrapper. The logged value is the row count returned
        // by delete.
        SQLiteUtil.transactionWithDBAccessCount(db) {
            splitLogger.add(
                "deleted[" + db.delete(
                    table,
                    "did IN (" + getCommaSeparatedString(dids) + ")",
                    null
                ) + "]"
            )
        }
    }

    // SQL文字列リテラルとして埋め込むため ' をエスケープする
    private fun getCommaSeparatedString(dids: List<String>) =
        dids.joinToString(",") { "'${it.replace("'", "''")}'" }

    // 指定したRowTypeのレコードを raw_data, compressed_raw_data から削除する
    private fun doDeleteDidTransactionWithRowType(db: SQLiteDatabase?, dids: ArrayList<String>, rowType: RowType) {
        if (db == null) {
            logger.ee("db is null")
            return
        }
        // Both tables get the same row_type and did list, so a did is removed from either store.
        // row_type is bound as a string argument, while the dids are inlined by
        // getCommaSeparatedString.
        SQLiteUtil.transactionWithDBAccessCount(db) {
            // Example: ["12","a'b"] becomes '12','a''b', because each quote is doubled and each
            // did is wrapped in quotes.
            val commaSeparated = getCommaSeparatedString(dids)

            // raw_dataの削除
            val rawDataTable = "raw_data"
            logger.dd { "deleting...($commaSeparated, ${rowType.name})"}
            val rawDataDeletedCount = db.delete(rawDataTable,
                "row_type=? AND did IN ($commaSeparated)",
                arrayOf(rowType.rawValue.toString()))
            logger.dd { "deleted[$rawDataDeletedCount]($rawDataTable)"}

            // compressed_raw_dataの削除
            val compressedRawDataTable = "compressed_raw_data"
            val compressedRawDataDeletedCount = db.delete(compressedRawDataTable,
                "row_type=? AND did IN ($commaSeparated)",
                arrayOf(rowType.rawValue.toString()))
            logger.dd { "deleted[$compressedRawDataDeletedCount]($compressedRawDataTable)"}
        }
    }

    // RowType毎に指定したdidのレコードを削除する
    suspend fun deleteRawDataRecords(context: Context, deleteTargetDidListByRowTypeMap: Map<RowType, List<String>>) {
        // Returns silently when no database is returned, so nothing is logged for that case.
        val db = getWritableDatabaseWithRetry(context) ?: return

        Stats.useDBAccess {
            for (entry in deleteTargetDidListByRowTypeMap) {
                val rowType = entry.key
                val dids = entry.value

                if (dids.isNotEmpty()) {
                    logger.dd { "deleting...(${dids.size}, ${rowType.name})"}
                    val oneTransaction = ArrayList<String>()
                    // Groups deletes into batches of 50 with a 20 ms delay after each full batch.
                    // With 130 dids, batches flush at j = 49 and j = 99, then the last 30 go out
                    // after the loop without a delay.
                    for (j in dids.indices) {
                        oneTransaction.add(dids[j])
                        if (oneTransaction.size >= 50) {
                            logger.dd { "Deleting...($j/${dids.size})"}
                            doDeleteDidTransactionWithRowType(db, oneTransaction, rowType)
                            oneTransaction.clear()
                            delay(20)
                        }
                    }
                    if (oneTransaction.size >= 1) {
                        doDeleteDidTransactionWithRowType(db, oneTransaction, rowType)
                    }
                } else {
                    logger.dd { "no matches" }
                }
            }
        }
        logger.dd { "done." }
    }

    /**
     * Returns the value produced inside Stats.useDBAccessNoSuspend. The table name is interpolated
     * into the SQL, so only this class's fixed table names are passed in.
     */
    private fun countTableRecordCount(context: Context, table: String): Int {
        val count = Stats.useDBAccessNoSuspend {
            val database = getReadableDatabase(context)
            val sql = "SELECT count(*) FROM $table"
            SQLiteUtil.getIntVal(database, sql, null, 0)
        }
        return count
    }

    // 生JSON保存数をカウント
    fun countRawJson(context: Context): Int {
        return countTableRecordCount(context, "raw_data")
    }

    // 生JSON保存数をカウント
    fun countCompressedRawJson(context: Context): Int {
        return countTableRecordCount(context, "compressed_raw_data")
    }

    /**
     * Empties both raw data tables (the raw data store type conversion, before it fills this store
     * or after it moved the rows out); the number of rows deleted.
     */
    fun deleteAllRawData(context: Context): Int {
        // Both deletes run inside one wrapper call. The elvis turns a missing database into 0.
        return transactionWithDBAccessCountForRawData(context) { db ->
            db.delete("raw_data", null, null) + db.delete("compressed_raw_data", null, null)
        } ?: 0
    }

    /**
     * Saves rows moved here from the Realm store (the raw data store type conversion), compressed as
     * setRawJson writes them, keeping their times.
     */
    fun saveRawData(context: Context, rows: List<RawDumpInfo>) {
        // INSERT OR REPLACE overwrites any row that already has the same (row_type, did) primary
        // key. Unlike setRawJson, this keeps the incoming created_at and updated_at.
        transactionWithDBAccessCountForRawData(context) { db ->
            for (row in rows) {
                db.execSQL(
                    "INSERT OR REPLACE INTO compressed_raw_data(row_type, did, compressed_json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)",
                    arrayOf(row.rowType, row.did, JsonCompressUtil.compressJson(row.json), row.createdAt, row.updatedAt)
                )
            }
        }
    }

    /**
     * The compressed rows with their JSON decompressed, in the columns of raw_data (row_type, did,
     * json, created_at, updated_at), for the conversion to the Realm store, which reads raw_data's.
     */
    fun queryCompressedRawDataAsPlain(context: Context): Cursor {
        // Builds the whole result in memory, decompressing every row of compressed_raw_data before
        // returning.
        val result = MatrixCursor(arrayOf("row_type", "did", "json", "created_at", "updated_at"))
        getReadableDatabase(context).rawQuery(
            "SELECT row_type, did, compressed_json, created_at, updated_at FROM compressed_raw_data",
            null
        ).use { c ->
            while (c.moveToNext()) {
                // the Realm store keeps numeric dids only (Misskey's and Bluesky's string ids stay out)
                val did = c.getString(1).toLongOrNull() ?: continue
                // Rows whose blob decompresses to null are skipped, just like rows with
                // non-numeric dids.
                val json = JsonCompressUtil.decompressJson(c.getBlob(2)) ?: continue
                result.addRow(arrayOf<Any>(c.getInt(0), did, json, c.getLong(3), c.getLong(4)))
            }
        }
        // The source cursor is already closed by use, so the returned MatrixCursor is independent
        // of the database.
        return result
    }

    // 生JSON保存量をバイト数カウント
    fun getFileSize(context: Context): Long {
        // Uses the same file name that RawDataDatabaseHelper passes to SQLiteOpenHelper. Only this
        // one file's length is counted, and a missing file gives 0.
        val path = context.applicationInfo.dataDir + "/databases/raw_data.db"
        val file = File(path)
        return if (file.exists()) file.length() else 0
    }

    fun getFileSizeAsString(context: Context): String {
        val fileSize = getFileSize(context)
        // Uses integer division, so 1,535 bytes shows as "1KB" and 500 bytes as "0KB". Only a size
        // of 0 gives "0B".
        return if (fileSize > 0) {
            (fileSize / 1024).toCommaSeparatedString + "KB"
        } else {
            "0B"
        }
    }



    /**
     * Sets both created_at and updated_at to now, so replacing an existing key also resets its
     * created_at.
     */
    private fun setRawJson(db: SQLiteDatabase, type: RowType, did: String, json: String) {
        logger.d("REPLACE raw json [$type] [$did]")
        val updatedAt = System.currentTimeMillis()
        val compressedBytes = JsonCompressUtil.compressJson(json)
        db.execSQL(
            "INSERT OR REPLACE INTO compressed_raw_data(row_type, did, compressed_json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)",
            arrayOf(type.rawValue, did, compressedBytes, updatedAt, updatedAt)
        )
    }

    /**
     * A failure to open the database after all retries is thrown outside the try and propagates.
     * Only SQLException during the insert is turned into false.
     */
    fun saveRawJson(context: Context, rowType: RowType, did: String, json: String): Boolean {
        return Stats.useDBAccessNoSuspend {
            val database = getWritableDatabaseWithRetry(context)
            try {
                setRawJson(database!!, rowType, did, json)
                true
            } catch (e: SQLException) {
                logger.e(e)
                false
            }
        }
    }

    // rawJsonリストを保存する。
    fun saveJsonDumpDataList(
        context: Context,
        dumpInfoList: List<JsonDumpDataByLong>,
        rowType: RowType
    ) {
        var startTime = System.currentTimeMillis()
        // 保存件数
        var saveCount = 0
        // 保存文字数
        var jsonSize = 0L
        // The whole list goes through one wrapper call, and the counters are updated from inside
        // the lambda. The Long did is stored as its decimal string. Unlike the String variant, an
        // empty list still opens the database and logs zero counts.
        transactionWithDBAccessCountForRawData(context) {
            for ((did, rawJson) in dumpInfoList) {
                setRawJson(it, rowType, did.toString(), rawJson)
                jsonSize += rawJson.length.toLong()
                ++saveCount
            }
        }

        logger.ddWithElapsedTime("sqlite, saveStatuses: [${saveCount}records][${jsonSize}chars] elapsed[{elapsed}ms]", startTime)
    }
    fun saveJsonDumpDataListByString(
        context: Context,
        dumpInfoList: List<JsonDumpDataByString>,
        rowType: RowType
    ) {
        // Returns before opening the database when there is nothing to save.
        if (dumpInfoList.isEmpty()) return

        val startTime = System.currentTimeMillis()
        // 保存件数
        var saveCount = 0
        // 保存文字数
        var jsonSize = 0L
        transactionWithDBAccessCountForRawData(context) {
            for ((did, rawJson) in dumpInfoList) {
                setRawJson(it, rowType, did, rawJson)
                jsonSize += rawJson.length.toLong()
                ++saveCount
            }
        }

        logger.ddWithElapsedTime("sqlite, saveStatuses: [${saveCount}records][${jsonSize}chars] elapsed[{elapsed}ms]", startTime)
    }

    /**
     * 複数のdidを指定してDB上のRawJsonを取得する
     *
     * @param context コンテキスト
     * @param rowType 取得対象のRowType
     * @param ids 取得対象のdidリスト
     * @return 読み込みしたレコード数
     */
    fun loadRawJsonList(
        context: Context,
        rowType: RowType,
        ids: List<String>,
        storeLogic: (did: String, json: String) -> Unit
    ): Int {
        // Counts only the rows whose storeLogic call returned without throwing, across both
        // tables.
        var totalCount = 0
        Stats.useDBAccessNoSuspend {
            try {
                val database = getReadableDatabase(context)
                var sql: String

                // A did is recorded here before storeLogic runs, so a did whose callback throws is
                // not retried from raw_data.
                val readFromCompressedTable = HashSet<String>()

                // compressed_raw_data から読み込む
                sql = "SELECT compressed_json, did FROM compressed_raw_data " +
                        "WHERE row_type=? AND did IN (" + getCommaSeparatedString(ids) + ")"
                database.rawQuery(sql, arrayOf(rowType.rawValue.toString())).use { cursor ->

                    cursor.moveToFirst()
                    // The loop is bounded by the row count, so an empty cursor skips reading even
                    // though moveToFirst was called.
                    val size = cursor.count
                    for (i in 0 until size) {
                        val rawJsonCompressedBytes = cursor.getBlob(0)
                        val did = cursor.getString(1)
                        // A blob that decompresses to null leaves the did unrecorded, so that did
                        // is looked up again in raw_data.
                        val rawJson = JsonCompressUtil.decompressJson(rawJsonCompressedBytes)
                        if (rawJson != null) {
                            try {
                                readFromCompressedTable.add(did)
                                storeLogic(did, rawJson)
                                ++totalCount
                            } catch (e: Exception) {
                                logger.e(e)
                            }
                        }
                        cursor.moveToNext()
                    }
                }

                logger.dd { "rowType[$rowType], from compressed_raw_data[$totalCount/${ids.size}]" }

                // Falls back only for ids that compressed_raw_data did not cover. Example: for ids
                // ["1","2","3"], if rows 1 and 3 load from the compressed table, raw_data is
                // queried for "2" alone.
                if (totalCount < ids.size) {
                    // 読み込んでいないdidがあったので、古い方の読み込みも実行する
                    val readFromRawTable = ArrayList<String>()
                    ids.forEach { did ->
                        if (!readFromCompressedTable.contains(did)) {
                            readFromRawTable.add(did)
                        }
                    }

                    var count = 0
                    logger.dd { "raw_data にクエリー発行: [${readFromRawTable.size}/${ids.size}]件" }
                    sql = "SELECT json, did FROM raw_data " +
                            "WHERE row_type=? AND did IN (" + getCommaSeparatedString(readFromRawTable) + ")"
                    database.rawQuery(sql, arrayOf(rowType.rawValue.toString())).use { cursor ->

                        cursor.moveToFirst()
                        val size = cursor.count
                        for (i in 0 until size) {
                            val json = cursor.getString(0)
                            val did = cursor.getString(1)
                            // A null json column is skipped without counting it.
                            if (json != null) {
                                try {
                                    storeLogic(did, json)
                                    ++totalCount
                                    ++count
                                } catch (e: Exception) {
                                    logger.e(e)
                                }
                            }
                            cursor.moveToNext()
                        }
                    }
                    logger.dd { "rowType[$rowType], from raw_data[$count/${readFromRawTable.size}/${ids.size}]" }
                }
            } catch (e: OutOfMemoryError) {
                // On OutOfMemoryError the count of rows delivered so far is returned.
                logger.e(e)
            }
        }
        return totalCount
    }

    // raw_data の全レコードを compressed_raw_data に移行する
    fun migrateToCompressedRawData(context: Context, messageCallback: (message: String) -> Unit): String {
        val splitLogger = SplitTimeLogger(true)

        try {
            // Paired with Stats.incClosedDBAccessCount in finally, which also runs on the early
            // return of "cannot open db" from inside run.
            Stats.sDBAccessingCount++

            run {
                // 該当columnの全dIDをロードする
                splitLogger.add("get all did from ${"compressed_raw_data"}")
                messageCallback("Counting...(1/2)")
                // (row_type, did) keys already in compressed_raw_data. Matching raw_data rows are
                // not copied, so existing compressed rows win.
                val set = HashSet<String>()
                val database = getWritableDatabaseWithRetry(context) ?: return "cannot open db"
                val sql = "SELECT row_type, did FROM ${"compressed_raw_data"}"
                database.rawQuery(sql, null).use { cursor ->
                    val size = cursor.count
                    splitLogger.add(" requested, start gathering... [n=$size]")
                    cursor.moveToFirst()
                    for (i in 0 until size) {
                        val did = cursor.getString(1)
                        // Keys combine both primary-key columns, for example row_type 3 and did
                        // "12345" give "3:12345".
                        set.add("${cursor.getInt(0)}:$did")
                        cursor.moveToNext()
                    }
                    splitLogger.add(" gathered... [n=$size]")
                }

                // raw_data の件数を取得する
                messageCallback("Counting...(2/2)")
                // Used only for progress text. The migration loop itself is bounded by the cursor
                // count.
                val totalCount = SQLiteUtil.getIntVal(database, "SELECT count(*) FROM raw_data", null, 0)
                splitLogger.add(" counted [$totalCount]")

                // raw_data を compressed_raw_data に移行する
                splitLogger.add("migrate all raw_data to compressed_raw_data")
                messageCallback("Migrating...(0/$totalCount)")
                val rawDataSql = "SELECT row_type, did, json, created_at, updated_at FROM raw_data"
                database.rawQuery(rawDataSql, null).use { cursor ->
                    val size = cursor.count
                    splitLogger.add(" requested, start gathering... [n=$size]")
                    cursor.moveToFirst()
                    for (i in 0 until size) {

                        // Progress is reported every 1,000 rows: at 0, 1,000, 2,000 and so on.
                        if (i % 1000 == 0) {
                            messageCallback("Migrating...($i/$totalCount)")
                        }

                        // compressed_raw_data に既にあるものはスキップする
                        val did = cursor.getString(1)
                        // Because existing compressed rows are skipped, a second run after a
                        // partial failure copies only the rows still missing.
                        if (!set.contains("${cursor.getInt(0)}:$did")) {
                            val rowType = cursor.getInt(0)
                            val rawJson = cursor.getString(2)
                            val createdAt = cursor.getLong(3)
                            val updatedAt = cursor.getLong(4)

                            // insertする
                            val compressedBytes = JsonCompressUtil.compressJson(rawJson)
                            // Keeps the original created_at and updated_at, unlike setRawJson,
                            // which stamps the current time.
                            database.execSQL(
                                "INSERT OR REPLACE INTO compressed_raw_data(row_type, did, compressed_json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)",
                                arrayOf(
                                    rowType,
                                    did,
                                    compressedBytes,
                                    createdAt,
                                    updatedAt
                                )
                            )
                        }

                        cursor.moveToNext()
                    }
                    messageCallback("Migrated")
                    splitLogger.add(" migrated [n=$size]")
                }

                messageCallback("Deleting raw_data...")
                splitLogger.add("delete all raw_data")
                // Deletes every raw_data row, including the ones skipped because a compressed row
                // already held their key.
                database.execSQL("DELETE FROM raw_data")
                messageCallback("Deleted")
                splitLogger.add("deleted")
            }
        } catch (e: IllegalStateException) {
            // An exception in the migration loop skips the DELETE, so raw_data keeps all its rows,
            // while the rows already inserted stay in compressed_raw_data.
            logger.ee(e)
        } catch (e: CursorIndexOutOfBoundsException) {
            logger.ee(e)
        } finally {
            Stats.incClosedDBAccessCount()
        }
        messageCallback("Done.")
        return splitLogger.dump("migrateToCompressedRawData")
    }

    // json keyからjsonテキストを取得
    fun loadRawJson(context: Context, rowType: RowType, did: String): String? {
        // The compressed table is tried first, then raw_data. The result is null if neither table
        // holds the key or the compressed blob fails to decompress and raw_data has no row.
        logger.d("SQLiteRawDataStore.loadRawJson[$rowType][$did]")
        var json: String? = null

        Stats.useDBAccessNoSuspend {
            val database = getReadableDatabase(context)
            var sql: String

            // compressed_raw_data から読み込む
            sql = "SELECT compressed_json FROM compressed_raw_data WHERE row_type=? AND did=?"
            database.rawQuery(sql, arrayOf(rowType.rawValue.toString(), did)).use { cursor ->
                cursor.moveToFirst()
                // The primary key (row_type, did) allows at most one matching row, so only the
                // first row is read.
                if (cursor.count > 0) {
                    val rawJsonCompressedBytes = cursor.getBlob(0)
                    json = JsonCompressUtil.decompressJson(rawJsonCompressedBytes)
                }
            }
            if (json != null) {
                // compressed_raw_data からの読み込みに成功したので、ここで終わり
                return@useDBAccessNoSuspend
            }

            // Reached when the compressed lookup gave null, because the label return above only
            // leaves the lambda early on a hit.
            sql = "SELECT json FROM raw_data WHERE row_type=? AND did=?"
            database.rawQuery(sql, arrayOf(rowType.rawValue.toString(), did)).use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    json = cursor.getString(0)
                }
            }
        }

        return json
    }


    companion object {

        /**
         * The composite primary key (row_type, did) is what lets INSERT OR REPLACE overwrite by
         * key. IF NOT EXISTS lets onCreate and the v1 to v2 migration both call this without
         * conflict.
         */
        fun createCompressedRawDataTable(db: SQLiteDatabase, logger: MyLogger) {
            logger.ii("CREATE TABLE ${"compressed_raw_data"}")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS ${"compressed_raw_data"} ("
                        + "row_type INTEGER NOT NULL, "
                        + "did INTEGER NOT NULL, "
                        + "compressed_json BLOB NOT NULL, "
                        + "created_at INTEGER NOT NULL, "
                        + "updated_at INTEGER NOT NULL, "
                        + "PRIMARY KEY (row_type, did)"
                        + ")"
            )
        }

        /**
         * Has the same key layout as the compressed table, which lets the migration carry
         * (row_type, did) over unchanged.
         */
        fun createRawDataTable(db: SQLiteDatabase, logger: MyLogger) {
            logger.ii("CREATE TABLE ${"raw_data"}")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS ${"raw_data"} ("
                        + "row_type INTEGER NOT NULL, " // RowType
                        + "did INTEGER NOT NULL, " // FennoRia did
                        + "json TEXT NOT NULL, "
                        + "created_at INTEGER NOT NULL, "
                        + "updated_at INTEGER NOT NULL, "
                        + "PRIMARY KEY (row_type, did)"
                        + ")"
            )
        }
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    class RawDataDatabaseHelper private constructor(context: Context, private val logger: MyLogger) : SQLiteOpenHelper(
        context,
        "raw_data.db",
        null,
        DB_VERSION
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            createTables(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            migrate(db, oldVersion, newVersion)
        }

        private fun createTables(db: SQLiteDatabase) {
            SQLiteRawDataStore.createRawDataTable(db, logger)
            SQLiteRawDataStore.createCompressedRawDataTable(db, logger)
        }

        /**
         * The only step handled is version 1 to 2, which adds the compressed table. Fresh installs
         * get both tables through onCreate.
         */
        private fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            logger.ii("oldVersion[$oldVersion], newVersion[$newVersion]")
            if (oldVersion == 1 && newVersion >= 2) {
                // v1 -> v2
                SQLiteRawDataStore.createCompressedRawDataTable(db, logger)
            }
        }

        companion object {
            private const val DB_VERSION = 2

            private var sSingleton: RawDataDatabaseHelper? = null

            @Synchronized
            fun getInstance(context: Context, logger: MyLogger): RawDataDatabaseHelper {
                if (sSingleton == null) {
                    sSingleton = RawDataDatabaseHelper(context.applicationContext, logger)
                }
                return sSingleton!!
            }
        }
    }

    fun getWritableDatabaseWithRetry(context: Context?): SQLiteDatabase? {
        if (context == null) {
            return null
        }
        val rawDataDatabaseHelperInstance = RawDataDatabaseHelper.getInstance(context, logger)
        var writableDatabase: SQLiteDatabase? = null
        var tryCount: Int

        // ロックされている場合に備えてリトライする
        for (i in 0 until 10) {
            tryCount = i + 1

            try {
                writableDatabase = rawDataDatabaseHelperInstance.writableDatabase
                break
            } catch (e: SQLiteException) {
                logger.e(e)
                if (i == 9) {
                    // 最後のトライでもダメだったのでthrowする
                    throw e
                }
                SystemClock.sleep(500)
                logger.d("getWritableDatabaseWithRetry: retry[$tryCount/10]")
            }
        }
        // Non-null after any successful attempt. With a non-null context, the loop either breaks
        // with a database or throws.
        return writableDatabase
    }
}
