/*
 * Copies every raw-data row from one store to the other, in either direction: from the Realm store
 * to SQLite, or from SQLite to the Realm store. Rows are written in groups of 50. A progress
 * callback is called after each row and can cancel the copy. The public suspend functions move the
 * work to Dispatchers.Default, run the private converter inside Stats.useDBAccess, and send a
 * failure or timed success event to analytics. The target store is emptied before copying, and the
 * source store is deleted only when the copy block returns true. Failures reach the caller as
 * RawDataStoreConversionException.
 */
package com.fennoria.db_impl.convert

import android.content.Context
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.db_api.RawDumpInfo
import com.fennoria.db_impl.R
import com.fennoria.db_impl.realm.RealmRawDataStore
import com.fennoria.db_impl.sqlite.SQLiteRawDataStore
import com.fennoria.db_realm.RORawData
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import io.realm.exceptions.RealmException
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * KoinComponent is what lets the analytics field use inject().
 */
class RawDataStoreConverter(private val context: Context, private val logger: MyLogger) : KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    /**
     * Both stores are created lazily on first use and shared by both directions.
     */
    private val realmRawDataStore by lazy { RealmRawDataStore(logger) }
    private val sqliteRawDataStore by lazy { SQLiteRawDataStore(logger) }

    // 例外を持ち上げてユーザーに分かるメッセージを表示する
    class RawDataStoreConversionException(message: String) : Exception(message)

    // realm → sqlite にコンバート
    // onProgress(current, total)
    //   current は 0 スタート、最後に (total, total) で完了を通知する
    //返り値 true：継続、 false：中断（キャンセル）
    private suspend fun doConvertRealmToSQLite(onProgress: (Int, Int) -> Boolean) {
        /**
         * Base time for every elapsed-time log line in this run.
         */
        val startTick = System.currentTimeMillis()

        // DBアクセス中として実行する
        Stats.useDBAccess {
            // Only OutOfMemoryError is caught at this level. Anything else, including the abort
            // exception, leaves unchanged.
            try {
                // 一旦sqliteを全削除
                val deleteCount = sqliteRawDataStore.deleteAllRawData(context)
                logger.dWithElapsedTime("SQLite, deleted: $deleteCount [{elapsed}ms]", startTick)

                // retrieve all data from realm
                val commitResult = realmRawDataStore.runWithRealmInstance2(context) {
                    logger.dWithElapsedTime("Realm query start [{elapsed}ms]", startTick)
                    val query = it.where(RORawData::class.java)
                    val resultsAll = query.findAll()
                    logger.dWithElapsedTime("Realm query done [{elapsed}ms]", startTick)

                    // The count is taken once, and rows are read by index up to it.
                    val count = resultsAll.size
                    logger.dWithElapsedTime("count=[$count] [{elapsed}ms]", startTick)

                    // The return value of this first call is ignored, so cancelling cannot take
                    // effect before the loop starts.
                    onProgress.invoke(0, count)

                    val rawDataBuffer = mutableListOf<RawDumpInfo>()

                    try {
                        for (i in 0 until count) {
                            val tpRawData = resultsAll[i]
                            // A null row is skipped but still counts toward progress.
                            if (tpRawData != null) {
                                // A null json is stored as an empty string.
                                rawDataBuffer.add(
                                    RawDumpInfo(
                                        tpRawData.rowType,
                                        tpRawData.did,
                                        tpRawData.json ?: "",
                                        tpRawData.createdAt,
                                        tpRawData.updatedAt,
                                    )
                                )
                            }

                            // 適当にバッファリングされたらデータを一括保存
                            if (rawDataBuffer.size >= 50) {
                                // The buffer is flushed each time it reaches 50 rows. With 120
                                // rows, it flushes after i=49 and i=99, and the last 20 rows are
                                // saved after the loop.
                                sqliteRawDataStore.saveRawData(context, rawDataBuffer)
                                rawDataBuffer.clear()
                                // Logs the index of the row that filled the buffer.
                                logger.dd("commit[$i/$count]")
                            }
                            // Called with the 0-based index of the row just handled, so the last
                            // call in the loop is (count-1, count). Returning false aborts the
                            // copy. Rows already flushed stay in SQLite, and the Realm file is
                            // kept.
                            if (!onProgress.invoke(i, count)) {
                                // 中断された
                                firebaseAnalytics.selectItem("/convert_db/R2S/aborted")
                                throw RawDataStoreConversionException(context.getString(R.string.conversion_aborted))
                            }
                        }
                        // 残りがあるなら保存
                        if (rawDataBuffer.isNotEmpty()) {
                            sqliteRawDataStore.saveRawData(context, rawDataBuffer)
                            logger.dd("commit[$count/$count]")
                            rawDataBuffer.clear()
                        }
                    } catch (e: Error) {
                        // Only Error is wrapped here. Exceptions thrown by saveRawData, and the
                        // abort exception, pass through unchanged.
                        logger.e(e)
                        throw RawDataStoreConversionException(e.message ?: "unknown error")
                    }

                    // Reports completion; the return value is ignored.
                    onProgress.invoke(count, count)

                    logger.dWithElapsedTime("SQLite, commit: count[$count] [{elapsed}ms]", startTick)

                    // check if SQLite has all data
                    val sqliteCount = sqliteRawDataStore.countRawJson(context, RowType.INVALID)

                    logger.dWithElapsedTime("SQLite, query: count[$sqliteCount][{elapsed}ms]", startTick)

                    true
                }
                // The source is removed only after the copy block returned true.
                if (commitResult == true) {
                    // delete realm
                    realmRawDataStore.deleteRealmFile(context)
                    logger.dWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTick)
                }
            } catch (e: OutOfMemoryError) {
                // Wrapped so the caller gets a message it can show to the user.
                logger.e(e)
                throw RawDataStoreConversionException(e.message ?: "memory error")
            }
        }
    }

    // sqlite → realm にコンバート
    // onProgress(current,total)
    //   current は 0 スタート、最後に (total, total) で完了を通知する
    //返り値 true：継続、 false：中断（キャンセル）
    private suspend fun doConvertSQLiteToRealm(onProgress: (Int, Int) -> Boolean) {
        val startTick = System.currentTimeMillis()

        // DBアクセス中として実行する
        Stats.useDBAccess {
            try {
                // 一旦realm-fileを全削除
                realmRawDataStore.deleteRealmFile(context)
                logger.dWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTick)

                val commitResult = realmRawDataStore.runWithRealmInstance2(context) {
                    logger.dd("beginTransaction")

                    // Reads through a new SQLiteRawDataStore instance rather than the lazy field.
                    // The order of the SELECT columns fixes the column indexes read below.
                    val cursor = SQLiteRawDataStore(logger).getReadableDatabase(context).rawQuery(
                        "SELECT row_type, did, json, created_at, updated_at FROM raw_data",
                        arrayOf()
                    )
                    // When there are zero rows, the loop never runs and no transaction is opened.
                    cursor.moveToFirst()
                    val count = cursor.count
                    logger.dd("count=$count")

                    onProgress.invoke(0, count)

                    // Column position within the current row, reset to 0 after each row.
                    var cursorIndex = 0
                    // Counts inserts in the open transaction. 0 means the next insert must begin a
                    // new one.
                    var transactionIndex = 0

                    try {
                        for (i in 0 until count) {
                            // The commit happens at the start of the next row, once 50 inserts are
                            // pending. With 120 rows, commits run before i=50 and i=100, and the
                            // last 20 are committed after the loop.
                            if (transactionIndex >= 50) {
                                // 適当にバッファリングされたらcommit
                                it.commitTransaction()
                                transactionIndex = 0
                                logger.dd("commit[$i/$count]")
                            }

                            // The reads follow the SELECT order: row_type, did, json, created_at,
                            // updated_at.
                            val rowType = RowType.fromInt( cursor.getInt(cursorIndex)); ++cursorIndex
                            val did = cursor.getLong(cursorIndex); ++cursorIndex
                            val json = cursor.getString(cursorIndex); ++cursorIndex
                            val createdAt = cursor.getLong(cursorIndex); ++cursorIndex
                            val updatedAt = cursor.getLong(cursorIndex); ++cursorIndex

                            try {
                                // Begins a transaction only when none is pending, so each group of
                                // 50 shares one transaction.
                                if (transactionIndex == 0) {
                                    it.beginTransaction()
                                }
                                // データ更新
                                val newTpRawData = RORawData()
                                realmRawDataStore.setRawDataFields(newTpRawData, rowType, did, json, createdAt, updatedAt)
                                it.insert(newTpRawData)
                                transactionIndex++
                            } catch (e: RealmException) {
                                // Logged and rethrown. Being a RuntimeException, it is then
                                // cancelled, logged again and wrapped by the handler below.
                                logger.e(e)
                                throw e
                            }

                            // Progress is reported after the row is inserted. Returning false
                            // aborts and drops the uncommitted group; earlier groups stay
                            // committed.
                            if (!onProgress.invoke(i, count)) {
                                // 中断された
                                firebaseAnalytics.selectItem("/convert_db/S2R/aborted")
                                throw RawDataStoreConversionException(context.getString(R.string.conversion_aborted))
                            }
                            // Resets the column index and moves to the next row.
                            cursorIndex = 0
                            cursor.moveToNext()
                        }
                        // The cursor is closed here and again in finally.
                        cursor.close()
                        logger.dd("commit[$count/$count]")
                        // Commits the final partial group, if there is one.
                        if (transactionIndex > 0) {
                            it.commitTransaction()
                        }
                    } catch (e: RawDataStoreConversionException) {
                        // Cancels the transaction only if one is open, then rethrows the abort
                        // unchanged.
                        if (it.isInTransaction) {
                            it.cancelTransaction()
                        }
                        throw e
                    } catch (e: RuntimeException) {
                        // Any other exception cancels the pending group and becomes a conversion
                        // exception, with an empty message when e.message is null.
                        it.cancelTransaction()
                        logger.e(e)
                        throw RawDataStoreConversionException(e.message ?: "")
                    } catch (e: Error) {
                        it.cancelTransaction()
                        logger.e(e)
                        throw RawDataStoreConversionException(e.message ?: "unknown error")
                    } finally {
                        cursor.close()
                    }

                    // Final (count, count) call, whose result is ignored.
                    onProgress.invoke(count, count)

                    // log executed count
                    logger.dWithElapsedTime("realm, commit: count[$count] [{elapsed}ms]", startTick)

                    // check if realm has all data
                    val query = it.where(RORawData::class.java)
                    // The Realm row count is only logged, not checked.
                    logger.dWithElapsedTime("realm, query: count[${query.count()}][{elapsed}ms]", startTick)

                    true
                }
                // The SQLite rows are deleted only after the copy returned true.
                if (commitResult == true) {
                    // delete sqlite
                    val deleteCount = sqliteRawDataStore.deleteAllRawData(context)
                    logger.dWithElapsedTime("SQLite, deleted: $deleteCount [{elapsed}ms]", startTick)
                }
            } catch (e: OutOfMemoryError) {
                // Same wrapping as in the other direction.
                logger.e(e)
                throw RawDataStoreConversionException(e.message ?: "memory error")
            }
        }
    }

    // firebase-analyticsログ送信するための時間分類
    private fun timeToFirebaseLoggingValue(time: Long): String {
        // Each bound is exclusive. For example, 45000 ms gives "1m", 999 ms gives "1s", and 600000
        // ms gives "over_10m".
        return when {
            time < 1000 -> {
                "1s"
            }
            time < 10000 -> {
                "10s"
            }
            time < 30000 -> {
                "30s"
            }
            time < 60000 -> {
                "1m"
            }
            time < 120000 -> {
                "2m"
            }
            time < 180000 -> {
                "3m"
            }
            time < 240000 -> {
                "4m"
            }
            time < 300000 -> {
                "5m"
            }
            time < 600000 -> {
                "10m"
            }
            else -> {
                "over_10m"
            }
        }
    }

    // realm → sqlite にコンバート
    // onProgress(current,total)
    //   current は 0 スタート、最後に (total, total) で完了を通知する
    //返り値 true：継続、 false：中断（キャンセル）
    suspend fun convertRealmToSQLiteAsync(onProgress: (Int, Int) -> Boolean) {
        // Errors and RawDataStoreConversionException (the abort exception too) log a failure
        // event here. The success event is sent only after the conversion returned normally.
        val startTime = System.currentTimeMillis()
        try {
            // Both the conversion and onProgress run on the Default dispatcher, not on the
            // caller's thread.
            withContext(Dispatchers.Default) {
                doConvertRealmToSQLite(onProgress = onProgress)
            }
        } catch (e: RawDataStoreConversionException) {
            // Exceptions other than RawDataStoreConversionException propagate with no event sent.
            firebaseAnalytics.selectItem("/convert_db/R2S/failure")
            throw e
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/R2S/failure")
            throw e
        }
        // Reached only when the conversion returned normally. An Error while sending the success
        // event is reported as a failure instead.
        try {
            // 成功イベントログ送信
            val elapsed = System.currentTimeMillis() - startTime
            firebaseAnalytics.selectItem("/convert_db/R2S/success/" + timeToFirebaseLoggingValue(elapsed))
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/R2S/failure")
            throw e
        }
    }

    // sqlite → realm にコンバート
    // onProgress(current, total)
    //   current は 0 スタート、最後に (total, total) で完了を通知する
    //返り値 true：継続、 false：中断（キャンセル）
    suspend fun convertSQLiteToRealmAsync(onProgress: (Int, Int) -> Boolean) {
        // Same event flow as convertRealmToSQLiteAsync, under the S2R event names.
        val startTime = System.currentTimeMillis()
        try {
            withContext(Dispatchers.Default) {
                doConvertSQLiteToRealm(onProgress = onProgress)
            }
        } catch (e: RawDataStoreConversionException) {
            // The abort path logs both "aborted" and this failure event.
            firebaseAnalytics.selectItem("/convert_db/S2R/failure")
            throw e
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/S2R/failure")
            throw e
        }
        try {
            // 成功イベントログ送信
            val elapsed = System.currentTimeMillis() - startTime
            // The elapsed milliseconds are bucketed, so the event name carries a coarse duration,
            // such as "success/30s".
            firebaseAnalytics.selectItem("/convert_db/S2R/success/" + timeToFirebaseLoggingValue(elapsed))
        } catch (e: Error) {
            firebaseAnalytics.selectItem("/convert_db/S2R/failure")
            throw e
        }
    }
}
