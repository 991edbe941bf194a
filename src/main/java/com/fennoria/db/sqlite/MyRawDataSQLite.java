/*
 * Keeps raw JSON text for statuses, DM events and DM users in one SQLite table, raw_data, keyed by
 * (row_type, did) and stamped with creation and update times. A single shared open helper creates
 * the table and hands out connections. Reads open the readable database directly, while writes go
 * through getWritableDatabaseWithRetry, which retries a failing open. Every save path funnels into
 * the setRawJson upsert, and most public methods run inside Stats.INSTANCE.useDBAccessNoSuspend or
 * a SQLiteUtil transaction wrapper. The cleanup method scans rows not updated for a week, keeps
 * those whose did appears in a tab-record set read from a separate metadata database, and deletes
 * the rest in batches of 50.
 */
package com.fennoria.db.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db_api.StatusDumpInfo;
import com.fennoria.domain.RowType;
import com.fennoria.domain.Stats;

import i.Unit;
import i.f.a.Function1;
import i.f.b.IntRef;
import i.f.b.LongRef;
import i.f.b.ObjectRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.SplitTimeLogger;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class MyRawDataSQLite {
    /**
     * Stateless singleton; the only shared state is the helper's static sSingleton.
     */
    public static final MyRawDataSQLite INSTANCE = new MyRawDataSQLite();

    public static final class RawDataDatabaseHelper extends SQLiteOpenHelper {
        public RawDataDatabaseHelper(Context context) {
            // The version passed here equals DB_VERSION, so onUpgrade is never triggered for an
            // existing file at this version.
            super(context, "raw_data.db", null, 1);
        }

        // implements SQLiteOpenHelper
        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls onCreate only when the database file has no schema yet; IF
            // NOT EXISTS also makes a repeated call harmless.
            createTables(db);
        }

        // implements SQLiteOpenHelper
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the versions; the schema is left as it is.
            MyLog.ii("oldVersion[" + oldVersion + "], newVersion[" + newVersion + "]");
        }

        private void createTables(SQLiteDatabase db) {
            MyLog.ii("CREATE TABLE raw_data");
            // The composite key lets the same did exist once per row type, and setRawJson's INSERT
            // OR REPLACE relies on it to upsert; timestamps are epoch milliseconds.
            db.execSQL("CREATE TABLE IF NOT EXISTS raw_data " +
                    "(row_type INTEGER NOT NULL, did INTEGER NOT NULL, json TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL" +
                    ", PRIMARY KEY (row_type, did))");
        }

        /**
         * Process-wide helper, assigned only inside Companion.getInstance while holding its lock.
         */
        public static RawDataDatabaseHelper sSingleton = null;

        public static final Companion Companion = new Companion();

        public static final class Companion {
            public final RawDataDatabaseHelper getInstance(Context context) {
                // Locking on the Companion instance makes concurrent first calls create just one
                // helper.
                synchronized (this) {
                    if (sSingleton == null) {
                        // The application context is stored so the long-lived helper does not keep
                        // the caller's context alive.
                        sSingleton = new RawDataDatabaseHelper(context.getApplicationContext());
                    }
                    return sSingleton;
                }
            }
        }

        public static final int DB_VERSION = 1;
    }


    final SQLiteDatabase getReadableDatabase(Context context) {
        // Uses the shared helper with no retry, unlike the write path.
        RawDataDatabaseHelper helper = RawDataDatabaseHelper.Companion.getInstance(context);
        return helper.getReadableDatabase();
    }


    final void setRawJson(SQLiteDatabase db, RowType rowType, long did, String json) {
        MyLog.d("REPLACE raw json [" + rowType + "] [" + did + "]");
        long now = System.currentTimeMillis();
        // REPLACE deletes a conflicting (row_type, did) row before inserting, so created_at is
        // also reset: a row first saved at time 1000 and saved again at 5000 ends with created_at
        // = updated_at = 5000. The caller owns any surrounding transaction.
        db.execSQL("INSERT OR REPLACE INTO raw_data(row_type, did, json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)"
                , new Object[]{rowType.getRawValue(), did, json, now, now});
    }

    private <T> T transactionWithDBAccessCountForRawData(Context context, Function1<? super SQLiteDatabase, ? extends T> block) {
        // A null here only comes from a null context, since failed opens rethrow after the last
        // retry.
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        if (db == null) {
            return null;
        }
        SQLiteDatabase writableDatabase = db;
        // The lambda captures the final local, and the wrapper's result is cast back to T
        // unchecked.
        Object result = SQLiteUtil.INSTANCE.transactionWithDBAccessCount(writableDatabase, () -> {
            return block.invoke(writableDatabase);
        });

        return (T) result;
    }

    public int countRawJson(Context context, RowType rowType) {
        Integer result = Stats.INSTANCE.useDBAccessNoSuspend(() -> {
            SQLiteDatabase db = getReadableDatabase(context);
            // RowType.INVALID works as "all types" here and in deleteRawJson.
            if (rowType == RowType.INVALID) {
                // すべて
                return SQLiteUtil.INSTANCE.getIntVal(db, "SELECT count(*) FROM raw_data", null, 0);
            } else {
                String column = "row_type";

                // The type's raw value is bound as a string parameter, and getIntVal is given 0 as
                // its default.
                return SQLiteUtil.INSTANCE.getIntVal(db,
                        "SELECT count(*) FROM raw_data WHERE " + column + "=?",
                        new String[]{"" + rowType.getRawValue()}, 0);
            }
        });
        return result;
    }

    public boolean deleteRawJson(Context context, RowType rowType) {
        Boolean result = Stats.INSTANCE.useDBAccessNoSuspend(() -> {
            SQLiteDatabase db = getWritableDatabaseWithRetry(context);
            if (db == null) {
                // This NullPointerException is not an SQLException, so it escapes the handler
                // below instead of becoming false.
                throw new NullPointerException();
            }
            boolean ret = true;
            try {
                if (rowType == RowType.INVALID) {
                    db.execSQL("DELETE FROM raw_data");
                } else {
                    // Removes rows of one type only; rows of other types with the same did stay.
                    db.execSQL("DELETE FROM raw_data WHERE row_type=?", new Object[]{rowType.getRawValue()});
                }
            } catch (SQLException e) {
                MyLog.e(e);
                ret = false;
            }
            return ret;
        });
        return result;
    }

    /**
     * ids and rowTypes are parallel lists: index i pairs one did with its row type.
     */
    private void doDeleteDidTransaction(SQLiteDatabase db, ArrayList<Long> ids, ArrayList<Integer> rowTypes, SplitTimeLogger stl) {
        if (db == null) {
            MyLog.ee("db is null");
            return;
        }
        SQLiteUtil.INSTANCE.transactionWithDBAccessCount(db, () -> {
            // Each row is matched by row_type and did, and only while it is still older than a week.
            long limit = System.currentTimeMillis() - 604800000L;
            int deleted = 0;
            for (int i = 0; i < ids.size(); i++) {
                // Deletes are issued one row at a time; the summed affected-row counts go to the
                // timing log.
                deleted += db.delete("raw_data", "row_type=? AND did=? AND updated_at<?",
                        new String[]{"" + rowTypes.get(i), "" + ids.get(i), "" + limit});
            }
            stl.add("deleted[" + deleted + "]");
            return Unit.INSTANCE;
        });
    }

    // 1週間以上更新されておらず、タブから参照されていない raw_data を削除
    public String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase metaDb) {
        // Collects timing marks for each phase; the dump is returned to the caller as the report.
        SplitTimeLogger stl = new SplitTimeLogger(true);

        // 1. metaDb のタブレコードの did を取得
        HashSet<Long> allDid = RawDataUtil.INSTANCE.getAllTabRecordDid(stl, metaDb);
        stl.add("get all did from RORawData (with updatedAt cond.)");

        // 2. raw_data を取得
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        // Failure to open is reported as the returned text rather than thrown.
        if (db == null) {
            return "cannot open db";
        }

        Integer recordCount = 0;
        ArrayList<Long> allDidFromDB = null;
        ArrayList<Integer> allRowTypeFromDB = null;
        // Counter bumped by hand instead of through a wrapper; the finally block calls
        // Stats.incClosedDBAccessCount whether or not the read fails.
        Stats.INSTANCE.setSDBAccessingCount(Stats.INSTANCE.getSDBAccessingCount() + 1);
        try {
            // 1週間以内に更新されたレコードは除外
            long limit = System.currentTimeMillis() - 604800000L;
            // Only did and row_type are fetched, since the json column is not needed to choose
            // deletions.
            Cursor c = db.rawQuery("SELECT did, row_type FROM raw_data WHERE updated_at < ?",
                    new String[]{"" + limit});
            recordCount = c.getCount();
            // With zero matching rows both lists stay null, which sends the method to the early
            // return below.
            if (recordCount > 0) {
                allDidFromDB = new ArrayList<>(recordCount);
                allRowTypeFromDB = new ArrayList<>(recordCount);
                c.moveToFirst();

                // Reads exactly getCount rows, advancing the cursor after each.
                for (int i = 0; i < recordCount; i++) {
                    allDidFromDB.add(c.getLong(0));
                    allRowTypeFromDB.add(c.getInt(1));
                    c.moveToNext();
                }
            }
            c.close();
            stl.add("end [" + recordCount + "]");
            stl.add("got [" + (allDidFromDB == null ? 0 : allDidFromDB.size()) + "]");

        } catch (IllegalStateException | CursorIndexOutOfBoundsException e) {
            MyLog.ee(e);

        } finally {
            Stats.incClosedDBAccessCount();
        }

        // Null means the scan found no old rows or failed before the lists were created.
        if (allDidFromDB == null) {
            // 2.1 null (no records)
            stl.add("no records in raw_data");

            String result = stl.dump("");
            return result;
        }

        // 2.2 タブから参照されていないレコード → 削除対象
        stl.add("start check dids (Java)");
        ArrayList<Long> deleteDidListDM = new ArrayList<>();
        ArrayList<Integer> deleteRecordTypeListDM = new ArrayList<>();

        int size = allDidFromDB.size();
        for (int i = 0; i < size; i++) {
            Long did = allDidFromDB.get(i);
            // Matching uses did alone: a did of 42 in the tab set protects both a STATUS row and a
            // DM_EVENT row with did 42.
            if (allDid.contains(did) == false) {
                // 対象見つからない → 削除する
                deleteDidListDM.add(did);
                // The two lists are created together, so when allDidFromDB is non-null this one is
                // too.
                if (allRowTypeFromDB == null) throw new NullPointerException();
                deleteRecordTypeListDM.add(allRowTypeFromDB.get(i));
            }
        }
        stl.add("end count[" + deleteDidListDM.size() + "]");

        // 削除実行
        if (deleteDidListDM.size() > 0) {

            // 50件ずつ削除する
            final int LIMIT = 50;
            ArrayList<Long> deleteDidList = new ArrayList<>();
            ArrayList<Integer> deleteRecordTypeList = new ArrayList<>();

            int listSize = deleteDidListDM.size();
            for (int i = 0; i < listSize; i++) {
                deleteDidList.add(deleteDidListDM.get(i));
                deleteRecordTypeList.add(deleteRecordTypeListDM.get(i));

                if (deleteDidList.size() >= LIMIT) {
                    // 削除
                    doDeleteDidTransaction(db, deleteDidList, deleteRecordTypeList, stl);

                    // The same list objects are reused for the next batch; this is fine because
                    // doDeleteDidTransaction uses them synchronously and keeps no reference.
                    deleteDidList.clear();
                    deleteRecordTypeList.clear();
                }
            }
            if (deleteDidList.size() >= 1) {
                // 残りを削除
                doDeleteDidTransaction(db, deleteDidList, deleteRecordTypeList, stl);
            }

        } else {
            stl.add("no matches");
        }

        // The dump is labelled with the method name, logged, and returned.
        String result = stl.dump("doRemoveOldAndNotRelatedRawData");
        MyLog.d(result);

        return result;
    }

    /**
     * Builds the text for an SQL IN list: [3, 5, 9] becomes "3,5,9".
     */
    final String getCommaSeparatedString(ArrayList<Long> ids) {
        StringBuilder idsText = new StringBuilder();
        int idsSize = ids.size();
        for (int i = 0; i < idsSize; i++) {
            if (i > 0) idsText.append(",");
            idsText.append(ids.get(i).longValue());
        }
        return idsText.toString();
    }

    // 渡されたIDのうち、raw_data に DM ユーザーとして存在するものをセットで返す。
    public Set<Long> getExistDMUserIds(Context context, final Set<Long> target_ids) {
        // x. 存在する user_id を問い合わせる
        return (Set<Long>) Stats.INSTANCE.useDBAccessNoSuspend(() -> {
            try {
                HashSet<Long> statusIds = null;

                SQLiteDatabase db;
                db = getReadableDatabase(context);
                // The set is copied to a list only to reuse getCommaSeparatedString; the ids go
                // into the SQL text as plain digits.
                ArrayList<Long> idsList = new ArrayList<>(target_ids);
                String idsText = getCommaSeparatedString(idsList);
                // json is selected but unused; only the did column is read.
                Cursor c = db.rawQuery("SELECT json, did FROM raw_data WHERE row_type=? AND did IN (" + idsText + ")"
                        , new String[]{"" + RowType.DM_USER.getRawValue()});
                c.moveToFirst();

                statusIds = new HashSet<>();
                int recordCount = c.getCount();
                for (int i = 0; i < recordCount; ++i) {
                    // The result holds only ids found in raw_data, so it is always a subset of
                    // target_ids.
                    statusIds.add(c.getLong(1));
                    c.moveToNext();
                }
                c.close();

                return statusIds;

            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the error is logged and the method returns null instead of a
                // set.
                MyLog.e(e);
            }
            return null;
        });
    }

    public int loadRawDataToMap(Context context, RowType rowType, ArrayList<Long> ids, HashMap<Long, twitter4j.Status> statusMap, HashMap<Long, DirectMessage> dmEventMap) {
        // Mutable holder because the lambda cannot assign to a local variable.
        IntRef loadedCount = new IntRef();
        Stats.INSTANCE.useDBAccessNoSuspend(() -> {
            try {
                SQLiteDatabase db;
                db = getReadableDatabase(context);
                String idsText = getCommaSeparatedString(ids);
                Cursor c = db.rawQuery("SELECT json, did FROM raw_data WHERE row_type=? AND did IN (" + idsText + ")"
                        , new String[]{"" + rowType.getRawValue()});
                c.moveToFirst();

                int recordCount = c.getCount();
                for (int i = 0; i < recordCount; ++i) {
                    String json = c.getString(0);
                    long id = c.getLong(1);
                    // Rows with null json are skipped, and parse failures are logged and skipped,
                    // so the count can be lower than the row count.
                    if (json != null) {
                        try {
                            if (rowType == RowType.STATUS) {
                                Status status = TwitterObjectFactory.createStatus(json);
                                statusMap.put(id, status);
                            } else if (rowType == RowType.DM_EVENT) {
                                DirectMessage dm2 = TwitterObjectFactory.createDirectMessage(json);
                                dmEventMap.put(id, dm2);
                            }
                            // Incremented for any row type that parses, including types stored in
                            // neither map.
                            loadedCount.element++;
                        } catch (Exception e) {
                            MyLog.e(e);
                        }
                    }
                    c.moveToNext();
                }
                c.close();

            } catch (OutOfMemoryError e) {
                MyLog.e(e);
            }
            return Unit.INSTANCE;
        });
        // The maps are filled in place; the return value is only the count.
        return loadedCount.element;
    }

    public void saveRawData(
            Context context,
            ArrayList<StatusDumpInfo> dumpInfoList) {

        // startTime feeds the elapsed-time log at the end.
        final long startTime = System.currentTimeMillis();
        final LongRef totalLength = new LongRef();
        totalLength.element = 0;
        final IntRef insertedCount = new IntRef();
        insertedCount.element = 0;

        // All statuses are written within one transactionWithDBAccessCount call; when no writable
        // database is available nothing is written.
        transactionWithDBAccessCountForRawData(context, db -> {
            for (StatusDumpInfo statusDumpInfo: dumpInfoList) {
                long statusId = statusDumpInfo.component1();
                String json = statusDumpInfo.component2();
                setRawJson(db, RowType.STATUS, statusId, json);

                // Counts JSON characters, used only for the log line.
                totalLength.element += json.length();
                insertedCount.element++;
            }
            return Unit.INSTANCE;
        });

        MyLog.ddWithElapsedTime("sqlite, saveStatusDumpInfo: [" + insertedCount.element + "records][" + totalLength.element + "chars] elapsed[{elapsed}ms]", startTime);
    }

    public int saveDMEventRawJson(Context context, final List<? extends DirectMessage> dmList, final List<String> dmJsonList,
                                  final List<? extends User> userList, final List<String> userJsonList) {
        // dmList/dmJsonList and userList/userJsonList are index-aligned pairs; DMs are keyed by
        // message id under DM_EVENT and users by user id under DM_USER.
        Integer result = transactionWithDBAccessCountForRawData(context, db -> {
            int successCount = 0;
            try {
                // DM
                if (dmList != null) {
                    int size = dmList.size();
                    for (int i = 0; i < size; ++i) {
                        final DirectMessage dm = dmList.get(i);
                        String json = dmJsonList.get(i);

                        setRawJson(db, RowType.DM_EVENT, dm.getId(), json);

                        successCount++;
                    }
                }

                // DM のユーザー
                if (userList != null) {
                    int size = userList.size();
                    for (int i = 0; i < size; ++i) {
                        final User user = userList.get(i);
                        String json = userJsonList.get(i);

                        setRawJson(db, RowType.DM_USER, user.getId(), json);

                        successCount++;
                    }
                }
            } catch (SQLException e) {
                MyLog.e(e);
                // On an SQLException the reported count is reset to 0 even if earlier rows were
                // written before the failure.
                successCount = 0;
            }
            return successCount;
        });
        int successCount = 0;
        // A null result means no writable database could be obtained.
        if (result != null) {
            successCount = result.intValue();
        }
        return successCount;
    }

    public boolean saveRawJson(Context context, RowType rowType, long did, String json) {
        // Single upsert with no explicit transaction; returns false when the write raises
        // SQLException.
        return Stats.INSTANCE.useDBAccessNoSuspend(() -> {
            boolean ret = true;
            SQLiteDatabase db = getWritableDatabaseWithRetry(context);
            try {
                if (db == null) {
                    throw new NullPointerException();
                }
                setRawJson(db, rowType, did, json);
            } catch (SQLException e) {
                MyLog.e(e);
                ret = false;
            }
            return ret;
        });
    }

    public String loadRawJson(Context context, RowType rowType, long did) {
        MyLog.d("MyRawDataSQLite.loadRawJson");

        ObjectRef<String> jsonString = new ObjectRef<String>();
        jsonString.element = null;

        //noinspection ConstantConditions
        Stats.INSTANCE.useDBAccessNoSuspend(() -> {
            // The (row_type, did) primary key means at most one row matches, so only the first row
            // is read.
            Cursor c = getReadableDatabase(context).rawQuery("SELECT json FROM raw_data WHERE row_type=? AND did=?"
                    , new String[]{"" + rowType.getRawValue(), "" + did});
            c.moveToFirst();
            if (c.getCount() > 0) {
                // When no row matches, the holder keeps null and the method returns null.
                jsonString.element = c.getString(0);
            }
            c.close();
            return Unit.INSTANCE;
        });

        return jsonString.element;
    }

    public SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        // A null context yields null instead of an exception.
        if (context == null) {
            return null;
        }

        RawDataDatabaseHelper cpdh = RawDataDatabaseHelper.Companion.getInstance(context);

        // SQLiteException 発生時は 500ms 間隔で最大10回まで試行する
        for (int i = 0; i < 10; i++) {
            try {
                return cpdh.getWritableDatabase();
            } catch (SQLiteException ex) {
                MyLog.e(ex);
                if (i == 9) {
                    // The last failure is rethrown, so callers see the SQLiteException rather than
                    // a null.
                    throw ex;
                }
                SystemClock.sleep(500);
                MyLog.d("getWritableDatabaseWithRetry: retry[" + (i + 1) + "/10]");
            }
        }
        return null;
    }
}
