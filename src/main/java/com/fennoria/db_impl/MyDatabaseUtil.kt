package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger

/**
 * Helpers for the tab database (tabtweets.db). Callers pass an open SQLiteDatabase, or a Context
 * from which the shared DatabaseHelper supplies one.
 */
object MyDatabaseUtil {

    private val ownLogger = MyLogger(this)

    // --------------------------------------------------------------------
    // TabRecord
    // --------------------------------------------------------------------

    /**
     * Returns 0 when no row has this rid or the delete throws.
     */
    fun deleteTabRecord(db: SQLiteDatabase, rid: Long): Int {
        return try {
            db.delete("tab_record", "rid=?", arrayOf(rid.toString()))
        } catch (e: SQLException) {
            ownLogger.e(e)
            0
        }
    }

    /**
     * Only a thrown SQLException gives false; no matching row still gives true.
     */
    fun deleteTabRecord(db: SQLiteDatabase, tabId: TabId, rowType: RowType, did: String): Boolean {
        return try {
            db.delete(
                "tab_record", "tabid=? AND row_type=? AND did=?",
                arrayOf(tabId.toString(), rowType.rawValue.toString(), did)
            )
            true
        } catch (e: SQLException) {
            ownLogger.e(e)
            false
        }
    }

    fun getTabRecordCount(db: SQLiteDatabase, tabId: TabId): Int {
        return SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=?", arrayOf(tabId.toString()), 0)
    }

    fun hasTabRecord(db: SQLiteDatabase, tabId: TabId, rowType: RowType, did: String): Boolean {
        val count = SQLiteUtil.getIntVal(
            db,
            "SELECT count(rid) FROM tab_record WHERE tabid=? AND row_type=? AND did=?",
            arrayOf(tabId.toString(), rowType.rawValue.toString(), did),
            0
        )
        return count > 0
    }

    /**
     * The (rowType, did) pairs of records that no tab_record row refers to any more, so their raw
     * data can go.
     */
    fun getUnusedRecords(db: SQLiteDatabase, records: List<Pair<RowType, String>>): List<Pair<RowType, String>> {
        return records.filter { (rowType, did) ->
            SQLiteUtil.getIntVal(
                db,
                "SELECT count(rid) FROM tab_record WHERE row_type=? AND did=?",
                arrayOf(rowType.rawValue.toString(), did),
                0
            ) == 0
        }
    }

    // --------------------------------------------------------------------
    // AccountTabInfo
    // --------------------------------------------------------------------

    /**
     * The tab id of every pane of the deck that has a tab key and a stored tab; the others are left
     * out.
     */
    fun deckToTabIdMap(db: SQLiteDatabase, accountIdWIN: AccountIdWIN, deck: Deck): Map<PaneInfo, Long> {
        val map = LinkedHashMap<PaneInfo, Long>()
        for (paneInfo in deck.value) {
            val tabKey = paneInfo.tabKey ?: continue
            val tabId = AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey) ?: continue
            map[paneInfo] = tabId.value
        }
        return map
    }

    // --------------------------------------------------------------------
    // database access
    // --------------------------------------------------------------------

    /**
     * Reads get neither the write retry loop nor a transaction.
     */
    fun <T> executeWithReadableDatabase(context: Context, logger: MyLogger, block: (SQLiteDatabase) -> T): T {
        return Stats.useDBAccessNoSuspend {
            block(getReadableDatabase(context, logger))
        }
    }

    fun getReadableDatabase(context: Context, logger: MyLogger): SQLiteDatabase {
        return DatabaseHelper.getInstance(context, logger).readableDatabase
    }

    /**
     * Tries up to 10 times, 500 ms apart, while the database is locked; the last failure is thrown.
     * Null only when context is null.
     */
    fun getWritableDatabaseWithRetry(context: Context?, logger: MyLogger): SQLiteDatabase? {
        if (context == null) {
            return null
        }

        val retryCount = 10
        for (i in 0 until retryCount) {
            try {
                return DatabaseHelper.getInstance(context, logger).writableDatabase
            } catch (e: SQLiteException) {
                logger.e(e)
                if (i == retryCount - 1) {
                    throw e
                }
                SystemClock.sleep(500)
                logger.d("getWritableDatabaseWithRetry: retry[${i + 1}/$retryCount]")
            }
        }
        return null
    }

    /**
     * Runs block in a transaction on the writable database. Null only when no database could be
     * had.
     */
    fun <T> transactionWithDBAccessCount(context: Context, logger: MyLogger, block: (SQLiteDatabase) -> T): T? {
        val db = getWritableDatabaseWithRetry(context, logger) ?: return null
        return SQLiteUtil.transactionWithDBAccessCount(db) {
            block(db)
        }
    }

    // --------------------------------------------------------------------
    // SQLiteOpenHelper
    // --------------------------------------------------------------------

    /**
     * One helper per process on the application context. A fresh database gets the whole schema
     * from TableCreator.create; an older one is brought up step by step by TableCreator.migrate.
     */
    class DatabaseHelper private constructor(context: Context, private val logger: MyLogger) :
        SQLiteOpenHelper(context, "tabtweets.db", null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            logger.i("DatabaseHelper.onCreate")
            TableCreator(logger).create(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            TableCreator(logger).migrate(db, oldVersion, newVersion)
        }

        companion object {
            /**
             * The last schema step TableCreator.migrate knows is the one for version 18.
             */
            const val DB_VERSION = 18

            private var sSingleton: DatabaseHelper? = null

            @Synchronized
            fun getInstance(context: Context, logger: MyLogger): DatabaseHelper {
                return sSingleton ?: DatabaseHelper(context.applicationContext, logger).also { sSingleton = it }
            }
        }
    }
}
