/*
 * Acts as a single entry point for raw JSON count, load, save and cleanup calls, sending each to
 * the Realm or SQLite raw-data store according to DBConfig.useRawDataStoreRealm at call time. It
 * also collects the did values stored in the SQLite tab_record table from a caller-supplied
 * handle, while logging progress through a SplitTimeLogger.
 */
package com.fennoria.db;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.db_api.DBConfig;
import com.fennoria.domain.RowType;

import java.util.HashSet;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.SplitTimeLogger;

public final class RawDataUtil {

    public static final RawDataUtil INSTANCE = new RawDataUtil();

    public final int countRawJson(Context context, RowType rowType) {

        int result;
        if (DBConfig.useRawDataStoreRealm) {
            result = MyRawDataRealm.INSTANCE.countRawJson(context, rowType);
        } else {
            result = MyRawDataSQLite.INSTANCE.countRawJson(context, rowType);
        }
        return result;
    }

    public final String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase db) {

        // A null context returns null without reaching either store, so callers get no message in
        // that case.
        if (context == null) {
            return null;
        }

        String message;
        if (DBConfig.useRawDataStoreRealm) {
            message = MyRawDataRealm.INSTANCE.doRemoveOldAndNotRelatedRawData(context, db);
        } else {
            message = MyRawDataSQLite.INSTANCE.doRemoveOldAndNotRelatedRawData(context, db);
        }
        return message;
    }

    public final HashSet<Long> getAllTabRecordDid(SplitTimeLogger stl, SQLiteDatabase db) {

        stl.add("start gather dids (SQLite)");

        // Reads did from every tab_record row across all tabs and row types; the set drops
        // duplicates, so the result can hold fewer ids than the row count.
        Cursor c = db.rawQuery("SELECT " + "did" + " FROM " + "tab_record", null);

        int cc = c.getCount();
        HashSet<Long> didSet = new HashSet<>(cc);
        // An empty result skips the loop and returns an empty set; if cursor access fails partway,
        // the error is logged and the ids read so far are kept.
        if (c.getCount() > 0) {
            try {
                c.moveToFirst();
                for (int i = 0; i < cc; i++) {
                    didSet.add(c.getLong(0));
                    c.moveToNext();
                }
            } catch (IllegalStateException | CursorIndexOutOfBoundsException e) {
                MyLog.ee(e);
            }
        }
        // Closed after the loop whether or not it failed partway, because that failure was caught
        // above and control reaches here.
        c.close();
        stl.add("end [" + cc + "]");

        return didSet;
    }

    public final String loadRawJson(Context context, RowType rowType, long did) {

        String result;
        // The flag is read on every call, so load and save use the same store only while the flag
        // keeps its value.
        if (DBConfig.useRawDataStoreRealm) {
            result = MyRawDataRealm.INSTANCE.loadRawJson(context, rowType, did);
        } else {
            result = MyRawDataSQLite.INSTANCE.loadRawJson(context, rowType, did);
        }
        return result;
    }

    public final boolean saveRawJson(Context context, RowType rowType, long did, String rawText) {

        boolean result;
        if (DBConfig.useRawDataStoreRealm) {
            result = MyRawDataRealm.INSTANCE.saveRawJson(context, rowType, did, rawText);
        } else {
            result = MyRawDataSQLite.INSTANCE.saveRawJson(context, rowType, did, rawText);
        }
        return result;
    }
}
