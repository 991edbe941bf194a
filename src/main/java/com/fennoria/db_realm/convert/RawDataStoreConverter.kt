/*
 * Copies every raw data row between a Realm store and a SQLite store, in either direction, and
 * reports progress through a callback that can stop the run by returning false. Each public
 * suspend function runs its private converter on the IO dispatcher, then sends a failure event, or
 * a success event tagged with a bucketed elapsed time, to analytics. Each converter empties the
 * target first, copies rows in batches of 50 inside Stats.useDBAccess, and deletes the source only
 * when the Realm block gives back true. The two lazily built stores are shared by both directions.
 */
package com.fennoria.db_realm.convert

import android.content.Context
import android.database.MergeCursor
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.db_api.RawDumpInfo
import com.fennoria.db_realm.R
import com.fennoria.db_realm.RORawData
import com.fennoria.db_realm.RealmRawDataStoreImpl
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import io.realm.exceptions.RealmException
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RawDataStoreConverter(
    private val context: Context,
    private val logger: MyLogger
) : KoinComponent {

    /**
     * The single checked failure type of both public methods; the abort path fills it with the
     * localized conversion_aborted string, and the other paths use the caught error's message or a
     * fixed fallback.
     */
    class RawDataStoreConversionException(message: String) : Exception(message)

    /**
     * Resolved through Koin on first use, which is why the class implements KoinComponent.
     */
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()

    private val realmRawDataStore by lazy {
        RealmRawDataStoreImpl(logger)
    }

    private val sqliteRawDataStore by lazy {
        SQLiteRawDataStore(logger)
    }

    /**
     * Realm -> SQLite変換
     */
    @Throws(RawDataStoreConversionException::class)
    private suspend fun doConvertRealmToSQLite(onProgress: (current: Int, total: Int) -> Boolean) {
        // Base time for every elapsed-time log line in this conversion.
        val startTick = System.currentTimeMillis()
        Stats.useDBAccess {
            try {
                // 削除
                val deletedCount = sqliteRawDataStore.deleteAllRawData(context)
                logger.dWithElapsedTime("SQLite, deleted: $deletedCount [{elapsed}ms]", startTick)

                // R2S
                val result = realmRawDataStore.runWithRealmInstance2(context) { realm ->
                    // 全件取得
                    logger.dWithElapsedTime("Realm query start [{elapsed}ms]", startTick)
                    // The row count is read once here and fixes the loop bounds and the progress
                    // total.
                    val results = realm.where(RORawData::class.java).findAll()
                    logger.dWithElapsedTime("Realm query done [{elapsed}ms]", startTick)
                    val count = results.size
                    logger.dWithElapsedTime("count=[$count] [{elapsed}ms]", startTick)

                    // This first progress call ignores the return value, so the callback cannot
                    // cancel before the loop starts.
                    onProgress(0, count)

                    val objectsToSaveAtOnce = mutableListOf<RawDumpInfo>()
                    try {
                        for (index in 0 until count) {
                            val row = results[index]
                            // A null row adds nothing to the batch but still counts as a step for
                            // progress and the abort check.
                            row?.let {
                                val rawDataRow = RawDumpInfo(
                                    rowType = it.rowType,
                                    did = it.did,
                                    json = it.json ?: "",
                                    createdAt = it.createdAt,
                                    updatedAt = it.updatedAt
                                )
                                objectsToSaveAtOnce.add(rawDataRow)
                            }

                            // 50件ごとにコミット
                            if (objectsToSaveAtOnce.size >= 50) {
                                // With 120 rows, batches are saved after indices 49 and 99, and
                                // the last 20 are saved after the loop.
                                sqliteRawDataStore.saveRawData(context, objectsToSaveAtOnce)
                                objectsToSaveAtOnce.clear()
                                logger.dd("commit[$index/$count]")
                            }

                            // The check runs after that row's save, so on abort earlier batches
                            // stay in SQLite; the exception skips the true result, so the Realm
                            // file is kept.
                            if (!onProgress(index, count)) {
                                firebaseAnalytics.selectItem("/convert_db/R2S/aborted")
                                throw RawDataStoreConversionException(context.getString(R.string.conversion_aborted))
                            }
                        }

                        if (objectsToSaveAtOnce.isNotEmpty()) {
                            sqliteRawDataStore.saveRawData(context, objectsToSaveAtOnce)
                            logger.dd("commit[$count/$count]")
                            objectsToSaveAtOnce.clear()
                        }
                    } catch (e: Error) {
                        logger.e(e)
                        throw RawDataStoreConversionException(e.message ?: "unknown error")
                    }
                    onProgress(count, count)
                    logger.dWithElapsedTime("SQLite, commit: count[$count] [{elapsed}ms]", startTick)

                    // 確認用
                    logger.dWithElapsedTime("SQLite, query: count[${sqliteRawDataStore.countRawJson(context) + sqliteRawDataStore.countCompressedRawJson(context)}][{elapsed}ms]", startTick)

                    // Returning true is the only way the Realm file gets deleted below.
                    true
                }
                // Any thrown exception skips this, so a failed or aborted run leaves the Realm
                // source in place.
                if (result == true) {
                    // Realm DBファイル削除
                    realmRawDataStore.deleteRealmFile(context)
                    logger.dWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTick)
                }
            } catch (e: OutOfMemoryError) {
                logger.e(e)
                throw RawDataStoreConversionException(e.message ?: "memory error")
            }
        }
    }

    /**
     * SQLite -> Realm 変換
     */
    @Throws(RawDataStoreConversionException::class)
    private suspend fun doConvertSQLiteToRealm(onProgress: (current: Int, total: Int) -> Boolean) {
        val startTick = System.currentTimeMillis()
        Stats.useDBAccess {
            try {
                // すべて削除
                realmRawDataStore.deleteRealmFile(context)
                logger.dWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTick)

                // S2R
                val result = realmRawDataStore.runWithRealmInstance2(context) { realm ->
                    // 変換処理
                    logger.dd("beginTransaction")

                    // 件数チェック
                    // (the current SQLite store keeps new rows compressed: those come after raw_data's)
                    val cursor = MergeCursor(arrayOf(SQLiteRawDataStore(logger).getReadableDatabase(context).rawQuery(
                        "SELECT row_type, did, json, created_at, updated_at FROM raw_data",
                        arrayOf()
                    ), sqliteRawDataStore.queryCompressedRawDataAsPlain(context)))
                    // The merged count covers both cursors; rows are read by column index, so the
                    // second cursor must give the same five columns in the same order.
                    cursor.moveToFirst()

                    val count = cursor.count
                    logger.dd("count=$count")
                    onProgress(0, count)
                    // Number of inserts in the open transaction; zero means no transaction is
                    // open.
                    var commitCount = 0

                    // 処理実行
                    try {
                        for (i in 0 until count) {
                            // 50件ごとにコミット
                            if (commitCount >= 50) {
                                realm.commitTransaction()
                                logger.dd("commit[$i/$count]")
                                commitCount = 0
                            }

                            // Column indices follow the SELECT order: row_type, did, json,
                            // created_at, updated_at.
                            val rowType = RowType.fromInt(cursor.getInt(0))
                            val did = cursor.getLong(1)
                            val json = cursor.getString(2)
                            val createdAt = cursor.getLong(3)
                            val updedAt = cursor.getLong(4)

                            // A RealmException on one row is logged and ends the conversion, so the
                            // SQLite rows are kept.
                            try {
                                if (commitCount == 0) {
                                    realm.beginTransaction()
                                }
                                val obj = RORawData()
                                realmRawDataStore.setRawDataFields(obj, rowType, did, json, createdAt, updedAt)
                                realm.insert(obj)
                                commitCount++
                            } catch (e: RealmException) {
                                logger.e(e)
                                throw e
                            }

                            // Batches already committed stay in Realm after an abort; only the
                            // open transaction is cancelled.
                            if (!onProgress(i, count)) {
                                firebaseAnalytics.selectItem("/convert_db/S2R/aborted")
                                throw RawDataStoreConversionException(context.getString(R.string.conversion_aborted))
                            }

                            cursor.moveToNext()
                        }
                        cursor.close()

                        // すべてコミット
                        logger.dd("commit[$count/$count]")
                        if (commitCount > 0) {
                            realm.commitTransaction()
                        }
                    } catch (e: RuntimeException) {
                        // Rolls back only the uncommitted part of the current batch.
                        realm.cancelTransaction()
                        logger.e(e)
                        throw RawDataStoreConversionException(e.message ?: "")
                    } catch (e: Error) {
                        realm.cancelTransaction()
                        logger.e(e)
                        throw RawDataStoreConversionException(e.message ?: "unknown error")
                    } catch (e: RawDataStoreConversionException) {
                        if (realm.isInTransaction) {
                            realm.cancelTransaction()
                        }
                        throw e
                    } finally {
                        cursor.close()
                    }
                    onProgress(count, count)
                    logger.dWithElapsedTime("realm, commit: count[$count] [{elapsed}ms]", startTick)

                    // 確認用
                    val resultSet = realm.where(RORawData::class.java)
                    logger.dWithElapsedTime("realm, query: count[${resultSet.count()}][{elapsed}ms]", startTick)

                    true
                }
                // The SQLite source is emptied only after every row was committed to Realm.
                if (result == true) {
                    val deletedCount = sqliteRawDataStore.deleteAllRawData(context)
                    logger.dWithElapsedTime("SQLite, deleted: $deletedCount [{elapsed}ms]", startTick)
                }
            } catch (e: OutOfMemoryError) {
                logger.e(e)
                throw RawDataStoreConversionException(e.message ?: "memory error")
            }
        }
    }

    /**
     * SQLite -> Realm async関数版
     */
    @Throws(RawDataStoreConversionException::class)
    suspend fun convertSQLiteToRealmAsync(onProgress: (current: Int, total: Int) -> Boolean) {
        val startTime = System.currentTimeMillis()
        try {
            // The blocking database work runs on the IO dispatcher, so callers may invoke this
            // from the main thread.
            withContext(Dispatchers.IO) {
                doConvertSQLiteToRealm(onProgress)
            }
        } catch (e: RawDataStoreConversionException) {
            // Failure events are sent only for the conversion exception and Errors; other
            // exceptions propagate without an event.
            firebaseAnalytics.selectItem("/convert_db/S2R/failure")
            throw e
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/S2R/failure")
            throw e
        }

        try {
            // Elapsed time includes the dispatcher switch; for example 45_000 ms is sent as "1m".
            val elapsedTime = System.currentTimeMillis() - startTime
            firebaseAnalytics.selectItem("/convert_db/S2R/success/${timeToFirebaseLoggingValue(elapsedTime)}")
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/S2R/failure")
            throw e
        }
    }

    /**
     * Realm -> SQLite async関数版
     */
    @Throws(RawDataStoreConversionException::class)
    suspend fun convertRealmToSQLiteAsync(onProgress: (current: Int, total: Int) -> Boolean) {
        val startTime = System.currentTimeMillis()
        try {
            withContext(Dispatchers.IO) {
                doConvertRealmToSQLite(onProgress)
            }
        } catch (e: RawDataStoreConversionException) {
            firebaseAnalytics.selectItem("/convert_db/R2S/failure")
            throw e
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/R2S/failure")
            throw e
        }
        try {
            val elapsedTime = System.currentTimeMillis() - startTime
            // Same success logging as the S2R path, with the R2S event prefix.
            firebaseAnalytics.selectItem("/convert_db/R2S/success/${timeToFirebaseLoggingValue(elapsedTime)}")
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/R2S/failure")
            throw e
        }
    }

    /**
     * Maps a duration to the label of its first upper bound: 999 gives "1s", 1_000 gives "10s",
     * 599_999 gives "10m" and 600_000 gives "over_10m".
     */
    private fun timeToFirebaseLoggingValue(millis: Long): String {
        return when {
            millis < 1_000L -> {
                "1s"
            }
            millis < 10_000L -> {
                "10s"
            }
            millis < 30_000L -> {
                "30s"
            }
            millis < 60_000L -> {
                "1m"
            }
            millis < 120_000L -> {
                "2m"
            }
            millis < 180_000L -> {
                "3m"
            }
            millis < 240_000L -> {
                "4m"
            }
            millis < 300_000L -> {
                "5m"
            }
            millis < 600_000L -> {
                "10m"
            }
            else -> {
                "over_10m"
            }
        }
    }
}
