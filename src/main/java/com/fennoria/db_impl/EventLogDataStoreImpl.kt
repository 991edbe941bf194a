/*
 * Stores and reads event log rows in the event_log SQLite table for the EventLogDataStore
 * interface. Writes (add, delete, deleteOldRecords) run through
 * MyDatabaseUtil.transactionWithDBAccessCount, and reads (getCount, load, loadNear) run through
 * executeWithReadableDatabase. Both query methods select the same nine columns in the same order
 * and pass the cursor to loadIn. loadIn maps each row to an EventLog by column index, so the
 * SELECT lists and loadIn must change together.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import jp.quasatro.util.MyLogger

class EventLogDataStoreImpl(private val context: Context, private val logger: MyLogger) : EventLogDataStore {
    /**
     * Writes all nine columns, storing level, accountId and type by their rawValue; with INSERT OR
     * REPLACE, a row that clashes with a unique constraint replaces the old row instead of
     * failing.
     */
    private fun insert(db: SQLiteDatabase, newEvent: EventLog) {
        try {
            db.execSQL(
                "INSERT OR REPLACE INTO event_log" +
                        "(id, level, account_id, type, message, count, url, created_at, elapsed_time) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any?>(
                    newEvent.id,
                    newEvent.level.rawValue,
                    newEvent.accountId.rawValue,
                    newEvent.type.rawValue,
                    newEvent.message,
                    newEvent.count,
                    newEvent.url,
                    newEvent.createdAt,
                    newEvent.elapsedTime
                )
            )
        } catch (e: SQLException) {
            // The SQLException is logged and swallowed, so add gives its caller no sign that the
            // write failed.
            logger.e(e)
        }
    }

    private fun loadIn(c: Cursor, result: ArrayList<EventLog>) {
        // use closes the cursor when the loop ends or throws; the loop runs exactly c.count steps,
        // and each moveToNext pairs with one appended EventLog, so result keeps the cursor's row
        // order.
        c.use {
            c.moveToFirst()
            for (i in 0 until c.count) {
                // Indexes 0 to 8 follow the SELECT order id, level, account_id, type, message,
                // count, url, created_at, elapsed_time used by load and loadNear.
                val item = EventLog(
                    id = c.getLong(0),
                    level = EventLog.Level.fromInt(c.getInt(1)),
                    accountId = AccountId(c.getString(2)),
                    type = EventLog.EventType.fromInt(c.getInt(3)),
                    message = c.getString(4),
                    count = c.getInt(5),
                    url = c.getString(6),
                    createdAt = c.getLong(7),
                    elapsedTime = c.getLong(8),
                )

                result.add(item)

                c.moveToNext()
            }
        }
    }

    override fun add(newEvent: EventLog) {
        logger.dd { "add event[$newEvent]" }

        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            insert(db, newEvent)
        }
    }

    override fun delete(id: Long) {
        logger.dd { "delete" }

        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete(
                "event_log",
                "id=?",
                arrayOf(id.toString())
            )
        }
    }

    /**
     * The cutoff is now minus 24 * 3600 * 3 * 1000 = 259,200,000 ms, and only rows whose
     * created_at is strictly below it are deleted; the row count comes from db.delete, and 0 is
     * returned when the helper yields null.
     */
    override fun deleteOldRecords(): Int {
        // Removes records older than 3 days
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete(
                "event_log",
                "created_at < ?",
                arrayOf((System.currentTimeMillis() - 24L * 3600 * 3 * 1000).toString())
            )
        } ?: 0
    }

    override fun getCount(): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            SQLiteUtil.getIntVal(db, "SELECT count(id) FROM event_log", null, 0)
        }
    }

    override fun load(limit: Int, offset: Int, hiddenTypes: Set<EventLog.EventType>): Array<EventLog> {
        logger.dd { "start" }

        val startTime = System.currentTimeMillis()
        val result = arrayListOf<EventLog>()

        // The WHERE clause is added only when hiddenTypes is non-empty, so hidden types with raw
        // values 2 and 5 give WHERE type NOT IN(2,5). Rows come newest id first, and limit 50 with
        // offset 100 returns rows 101 to 150 of that order.
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) {
            val c = it.rawQuery(
                """
                SELECT id, level, account_id, type, message, count, url, created_at, elapsed_time
                FROM event_log ${if (hiddenTypes.isEmpty()) "" else "WHERE type NOT IN(${hiddenTypes.joinToString(",") { it.rawValue.toString() }})"}
                ORDER BY id DESC
                LIMIT $limit
                OFFSET $offset
            """.trimIndent(), arrayOf()
            )

            loadIn(c, result)
        }

        logger.ddWithElapsedTime("done [${result.size}, [{elapsed}ms]", startTime)

        return result.toTypedArray()
    }

    override fun loadNear(centerTime: Long, types: List<EventLog.EventType>): Array<EventLog> {
        logger.dd { "start" }

        val startTime = System.currentTimeMillis()
        val result = arrayListOf<EventLog>()

        MyDatabaseUtil.executeWithReadableDatabase(context, logger) {
            val typeList = types.joinToString(",") { it.rawValue.toString() }

            // 5 seconds before and after centerTime
            val range = 1000 * 5L
            // For centerTime 100000 the window is 95000 to 105000, and BETWEEN includes both ends.
            val fromTime = centerTime - range
            val toTime = centerTime + range
            // Matching rows are ordered by id descending, not by their distance from centerTime.
            val c = it.rawQuery(
                """
                SELECT id, level, account_id, type, message, count, url, created_at, elapsed_time
                FROM event_log
                WHERE type IN($typeList)
                AND created_at BETWEEN $fromTime AND $toTime
                ORDER BY id DESC
            """.trimIndent(), arrayOf()
            )

            loadIn(c, result)
        }

        logger.ddWithElapsedTime("done [${result.size}, [{elapsed}ms]", startTime)

        return result.toTypedArray()
    }
}
