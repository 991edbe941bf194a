/*
 * Runs SQLite work inside a non-exclusive transaction and offers small query helpers.
 * transactionWithDBAccessCount hands a lambda to Stats. That lambda calls transaction, which
 * begins a transaction, runs the block, marks it successful and ends it. The value helpers read
 * the first column of the first row, and the other methods delete raw_data rows or vacuum the
 * database.
 */
package com.fennoria.db;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import com.fennoria.domain.Stats;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import jp.quasatro.util.MyLog;

public final class SQLiteUtil {
    public final <T> T transactionWithDBAccessCount(SQLiteDatabase db, final Function0<? extends T> block) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(block, "block");

        // DBアクセス数をカウントしつつトランザクション内で block を実行する
        return (T) Stats.INSTANCE.useDBAccessNoSuspend(new TransactionWithDBAccessCountLambda(db, block));
    }

    /**
     * If block throws, setTransactionSuccessful is skipped and the finally still ends the
     * transaction, so its changes are rolled back and the exception reaches the caller.
     */
    final <T> T transaction(SQLiteDatabase db, Function0<? extends T> block) {
        T result = null;
        try {
            beginTransactionNonExclusive(db);
            result = block.invoke();
            // The block may have left no open transaction; in that case marking and ending are
            // skipped and only a warning is logged.
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
            } else {
                MyLog.ww("no transaction");
            }
        } finally {
            try {
                if (db.inTransaction()) {
                    db.endTransaction();
                } else {
                    MyLog.ww("no transaction");
                }
            } catch (SQLiteDiskIOException e) {
                MyLog.e(e);
            } catch (SQLiteException e) {
                MyLog.e(e);
            }
        }
        return result;
    }

    @TargetApi(11)
    public final void beginTransactionNonExclusive(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.beginTransactionNonExclusive();
    }

    public final int doRemoveRawData(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // A null where clause deletes every row; the number of deleted rows is returned.
        return db.delete("raw_data", null, null);
    }

    /**
     * Returns defaultVal when the query yields no rows or the first column is NULL, for example a
     * MAX over an empty table.
     */
    public final int getIntVal(SQLiteDatabase db, String sql, String[] projection, int defaultVal) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(sql, "sql");
        int result = defaultVal;
        Cursor c = db.rawQuery(sql, projection);
        if (c.getCount() > 0) {
            c.moveToFirst();
            if (!c.isNull(0)) {
                result = c.getInt(0);
            }
        }
        c.close();
        return result;
    }

    public final long getLongVal(SQLiteDatabase db, String sql, String[] projection, long defaultVal) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(sql, "sql");
        Intrinsics.checkNotNullParameter(projection, "selectionArgs");
        long result = defaultVal;
        Cursor c = db.rawQuery(sql, projection);
        if (c.getCount() > 0) {
            c.moveToFirst();
            if (!c.isNull(0)) {
                result = c.getLong(0);
            }
        }
        c.close();
        return result;
    }

    /**
     * Returns true even when VACUUM fails, since the SQLException is only logged.
     */
    public final boolean doVacuum(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        MyLog.d("MyDatabaseUtil.doVacuum");
        try {
            db.execSQL("VACUUM");
        } catch (SQLException e) {
            MyLog.e(e);
        }
        return true;
    }

    public static final SQLiteUtil INSTANCE = new SQLiteUtil();
}
