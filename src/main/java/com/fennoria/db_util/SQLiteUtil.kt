/*
 * Gathers common SQLiteDatabase chores: running a block in a non-exclusive transaction, deleting
 * every raw_data row, running VACUUM and reading one scalar value from a query.
 * transactionWithDBAccessCount is the public way into the private transaction helper; it runs it
 * inside the lambda given to Stats.useDBAccessNoSuspend and returns what that call returns. The
 * scalar readers each open a cursor, read column 0 of the first row and close the cursor before
 * returning.
 */
package com.fennoria.db_util

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException

import com.fennoria.domain.Stats

import jp.quasatro.util.MyLog

object SQLiteUtil {

    // Runs block inside a non-exclusive transaction; errors while ending the transaction are only logged
    private fun <T> transaction(db: SQLiteDatabase, block: () -> T): T {
        try {
            beginTransactionNonExclusive(db)
            // If block throws, setTransactionSuccessful is skipped, so endTransaction in the
            // finally rolls the work back and the exception propagates to the caller.
            val result = block()
            if (db.inTransaction()) {
                db.setTransactionSuccessful()
            } else {
                MyLog.ww("no transaction")
            }
            return result
        } finally {
            try {
                if (db.inTransaction()) {
                    db.endTransaction()
                } else {
                    MyLog.ww("no transaction")
                }
            } catch (e: SQLiteDiskIOException) {
                MyLog.e(e)
            } catch (e: SQLiteException) {
                MyLog.e(e)
            }
        }
    }

    fun beginTransactionNonExclusive(db: SQLiteDatabase) {
        db.beginTransactionNonExclusive()
    }

    fun doRemoveRawData(db: SQLiteDatabase): Int {
        // A null where clause with null args deletes every row of raw_data; the Int returned is
        // whatever delete reports.
        return db.delete(
            "raw_data",
            null,
            null
        )
    }

    fun doVacuum(db: SQLiteDatabase): Boolean {
        MyLog.d("MyDatabaseUtil.doVacuum")
        try {
            // SQLite refuses VACUUM inside an open transaction, so this must not be called from
            // within transaction(); such a failure is only logged and true is still returned.
            db.execSQL("VACUUM")
        } catch (e: SQLException) {
            MyLog.e(e)
        }
        return true
    }

    fun getIntVal(
        db: SQLiteDatabase,
        sql: String,
        ss: Array<String>?,
        defaultVal: Int
    ): Int {
        var result = defaultVal
        val cursor = db.rawQuery(sql, ss)
        // Falls back to defaultVal both when there are no rows and when the first column is NULL;
        // e.g. SELECT MAX(id) on an empty table yields one row holding NULL, so defaultVal comes
        // back.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            if (!cursor.isNull(0)) {
                result = cursor.getInt(0)
            }
        }
        cursor.close()
        return result
    }

    fun getLongVal(
        db: SQLiteDatabase,
        sql: String,
        selectionArgs: Array<String>,
        defaultVal: Long
    ): Long {
        var result = defaultVal
        val cursor = db.rawQuery(sql, selectionArgs)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            if (!cursor.isNull(0)) {
                result = cursor.getLong(0)
            }
        }
        cursor.close()
        return result
    }

    fun getStringVal(
        db: SQLiteDatabase,
        sql: String,
        selectionArgs: Array<String>,
        defaultVal: String
    ): String {
        var result = defaultVal
        val cursor = db.rawQuery(sql, selectionArgs)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            if (!cursor.isNull(0)) {
                result = cursor.getString(0)
            }
        }
        cursor.close()
        return result
    }

    fun <T> transactionWithDBAccessCount(db: SQLiteDatabase, block: () -> T): T {
        return Stats.useDBAccessNoSuspend {
            transaction(db, block)
        }
    }
}
