/*
 * Stores and prunes raw JSON for statuses, DM events and DM users in one SQLite table, raw_data,
 * keyed by row type and did. Every database handle comes from a single lazily created
 * RawDataDatabaseHelper. Batch saves pass a block through transactionWithDBAccessCountForRawData,
 * which opens a writable database and binds it into a TransactionBlock for SQLiteUtil. Single-row
 * reads, writes, counts and deletes are local action classes run by
 * Stats.INSTANCE.useDBAccessNoSuspend, and their results come back through holder objects or the
 * action's return value. doRemoveOldAndNotRelatedRawData scans the table in pages and deletes
 * week-old rows whose did is not in a second database, in batches of 50.
 */
package com.fennoria.db_impl.sqlite;

import ab.u_2;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.fennoria.db_api.RawDumpInfo;
import com.fennoria.db_api.StatusDumpInfo;
import com.fennoria.db_impl.RawDataUtil;
import com.fennoria.db_impl.SQLiteUtil;
import com.fennoria.domain.RowType;
import com.fennoria.domain.Stats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quasatro.util.CommaSeparatedStringExKt;
import jp.quasatro.util.MyLogger;
import jp.quasatro.util.SplitTimeLogger;

import mb.a_2;
import mb.l_2;

import nb.g_2;
import nb.r_2;
import nb.s_2;
import nb.t_2;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class SQLiteRawDataStore {
    public static final Companion Companion = new Companion((g_2) null);
    /**
     * The helper blocks in this package also log through this field, reading it as this$0.logger.
     */
    final MyLogger logger;

    public SQLiteRawDataStore(MyLogger logger) {
        this.logger = logger;
    }

    /**
     * Goes through the process-wide helper. Unlike the writable path there is no null check or
     * retry, so a null context fails inside getInstance when it calls getApplicationContext.
     */
    public final SQLiteDatabase getReadableDatabase(Context context) {
        SQLiteDatabase ext = RawDataDatabaseHelper.Companion.getInstance(context, this.logger).getReadableDatabase();
        return ext;
    }

    /**
     * Returns null only for a null context. Otherwise it returns the writable handle or throws the
     * SQLiteException from the tenth failed attempt. With a 500 ms sleep after each of the first
     * nine failures, a caller can block for about 4.5 s before that throw.
     */
    public final SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        if (context == null) {
            return null;
        }
        RawDataDatabaseHelper helper = RawDataDatabaseHelper.Companion.getInstance(context, this.logger);
        // up to 10 attempts, the last failure is rethrown
        int i = 0;
        while (i < 10) {
            try {
                return helper.getWritableDatabase();
            } catch (SQLiteException e) {
                this.logger.e(e);
                // i == 9 is the tenth attempt, so no sleep follows the final failure.
                if (i == 9) {
                    throw e;
                }
                SystemClock.sleep(500L);
                i++;
                // The message is logged after the increment, so the first retry reads retry[1/10].
                this.logger.d("getWritableDatabaseWithRetry: retry[" + i + "/10]");
            }
        }
        return null;
    }

    /**
     * Skips the whole batch with an error log when no database is open. Otherwise it hands the
     * delete block to SQLiteUtil.transactionWithDBAccessCount.
     */
    private final void doDeleteDidTransaction(final SQLiteDatabase dbParam, final ArrayList<Long> dids, final ArrayList<Integer> rowTypes, final SplitTimeLogger stl) {
        if (dbParam == null) {
            this.logger.ee("db is null");
            return;
        }
        SQLiteUtil.INSTANCE.transactionWithDBAccessCount(dbParam, new DoDeleteDidTransactionBlock(dbParam, this, dids, rowTypes, stl));
    }

    /**
     * Joins ids into a plain list for an SQL IN clause; for example, [3, 15, 92] gives "3,15,92".
     * An empty list gives an empty string, and a null element throws on longValue.
     */
    final String getCommaSeparatedString(ArrayList<Long> ids) {
        StringBuilder idsText = new StringBuilder();
        int n = ids.size();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                idsText.append(",");
            }
            Long l = ids.get(i);
            idsText.append(l.longValue());
        }
        String it = idsText.toString();
        return it;
    }

    @SuppressWarnings("unchecked")
    private final <T> T transactionWithDBAccessCountForRawData(Context context, final l_2<? super SQLiteDatabase, ? extends T> task) {
        SQLiteDatabase db = getWritableDatabaseWithRetry(context);
        if (db == null) {
            return null;
        }
        return (T) SQLiteUtil.INSTANCE.transactionWithDBAccessCount(db, new TransactionBlock<T>(task, db));
    }

    /**
     * The block adds each row's JSON length to totalLength and one per row to inserted. Both
     * holders are read here only for the timing log.
     */
    public final void saveRawData(Context context, final ArrayList<RawDumpInfo> dumpInfoList) {
        long stTime = System.currentTimeMillis();
        final s_2 totalLength = new s_2();
        final r_2 inserted = new r_2();
        transactionWithDBAccessCountForRawData(context, new SaveRawDataBlock(dumpInfoList, this, totalLength, inserted));
        this.logger.ddWithElapsedTime("sqlite, saveRawData: [" + inserted.a + "records][" + totalLength.a + "chars] elapsed[{elapsed}ms]", stTime);
    }

    /**
     * Same flow as saveRawData, but each entry is stored as a STATUS row, and setRawJson stamps it
     * with the current time.
     */
    public final void saveStatuses(Context context, final ArrayList<StatusDumpInfo> dumpInfoList) {
        long stTime = System.currentTimeMillis();
        final s_2 totalLength = new s_2();
        final r_2 inserted = new r_2();
        transactionWithDBAccessCountForRawData(context, new SaveStatusesBlock(dumpInfoList, this, totalLength, inserted));
        this.logger.ddWithElapsedTime("sqlite, saveStatuses: [" + inserted.a + "records][" + totalLength.a + "chars] elapsed[{elapsed}ms]", stTime);
    }

    /**
     * Fills statusMap for STATUS or dmMap for DM_EVENT with parsed objects keyed by did, and
     * returns how many rows parsed. Rows of any other type are counted but stored in neither map.
     */
    public final int loadRawDataToMap(final Context context, final RowType rowType, final ArrayList<Long> ids, final HashMap<Long, Status> statusMap, final HashMap<Long, DirectMessage> dmMap) {
        final class LoadRawDataToMapAction extends nb.l_2<u_2> implements a_2<u_2> {
            private final Context $context;
            private final ArrayList<Long> $ids;
            private final RowType $rowType;
            private final HashMap<Long, Status> $statusMap;
            private final HashMap<Long, DirectMessage> $dmEventMap;
            private final r_2 $loadedCount;

            LoadRawDataToMapAction(Context context1, ArrayList<Long> ids1, RowType rowType1, HashMap<Long, Status> statusMap1,
                    HashMap<Long, DirectMessage> dmEventMap1, r_2 loadedCount1) {
                super(0);
                this.$context = context1;
                this.$ids = ids1;
                this.$rowType = rowType1;
                this.$statusMap = statusMap1;
                this.$dmEventMap = dmEventMap1;
                this.$loadedCount = loadedCount1;
            }

            @Override
            public u_2 invoke() {
                try {
                    Cursor cursor = getReadableDatabase(this.$context)
                            .rawQuery("SELECT json, did FROM raw_data WHERE row_type=? AND did IN ("
                                    + getCommaSeparatedString(this.$ids) + ")",
                                    new String[]{String.valueOf(this.$rowType.getRawValue())});
                    try {
                    // The loop walks the cursor by getCount rather than by moveToNext's return
                    // value, so moveToFirst must come before the first getString.
                    cursor.moveToFirst();
                    int n = cursor.getCount();
                    for (int i = 0; i < n; i++) {
                        String json = cursor.getString(0);
                        long did = cursor.getLong(1);
                        // A row whose JSON fails to parse is logged and skipped without raising
                        // the count, so the result can be lower than the number of rows read.
                        if (json != null) {
                            try {
                                if (this.$rowType == RowType.STATUS) {
                                    Status status = TwitterObjectFactory.createStatus(json);
                                    this.$statusMap.put(did, status);
                                } else if (this.$rowType == RowType.DM_EVENT) {
                                    DirectMessage dm2 = TwitterObjectFactory.createDirectMessage(json);
                                    this.$dmEventMap.put(did, dm2);
                                }
                                this.$loadedCount.a++;
                            } catch (Exception e) {
                                SQLiteRawDataStore.this.logger.e(e);
                            }
                        }
                        cursor.moveToNext();
                    }
                    } finally {
                        // The cursor is closed here before the outer OutOfMemoryError handler
                        // runs, so an interrupted load does not leave it open.
                        cursor.close();
                    }
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError while querying or parsing ends the load early. Entries
                    // already put stay in the maps, and the returned count covers them.
                    SQLiteRawDataStore.this.logger.e(e);
                }
                return u_2.a;
            }
        }
        final r_2 count = new r_2();
        Stats.INSTANCE.useDBAccessNoSuspend(new LoadRawDataToMapAction(context, ids, rowType, statusMap, dmMap, count));
        return count.a;
    }

    /**
     * Returns the stored JSON for one (rowType, did) pair. The primary key allows at most one
     * match, and when there is none the holder's value is returned unchanged.
     */
    public final String loadRawJson(Context context, final RowType rowType, final long did) {
        final class LoadRawJsonAction extends nb.l_2<u_2> implements a_2<u_2> {
            private final Context $context;
            private final RowType $rowType;
            private final long $did;
            private final t_2<String> $json;

            LoadRawJsonAction(Context context1, RowType rowType1, long did1, t_2<String> json1) {
                super(0);
                this.$context = context1;
                this.$rowType = rowType1;
                this.$did = did1;
                this.$json = json1;
            }

            @Override
            public u_2 invoke() {
                Cursor cursor = getReadableDatabase(this.$context)
                        .rawQuery("SELECT json FROM raw_data WHERE row_type=? AND did=?",
                                new String[]{String.valueOf(this.$rowType.getRawValue()), String.valueOf(this.$did)});
                cursor.moveToFirst();
                // getCount guards the read, since getString on an empty cursor would throw.
                if (cursor.getCount() > 0) {
                    this.$json.a = cursor.getString(0);
                }
                cursor.close();
                return u_2.a;
            }
        }
        this.logger.d("SQLiteRawDataStore.loadRawJson[" + rowType + "][" + did + ']');
        t_2<String> json = new t_2<>();
        Stats.INSTANCE.useDBAccessNoSuspend(new LoadRawJsonAction(context, rowType, did, json));
        return (String) json.a;
    }

    /**
     * Returns which of the given user ids already have a DM_USER row, or null if an
     * OutOfMemoryError interrupts the query.
     */
    public final Set<Long> getExistDMUserIds(Context context, final Set<Long> userIdSet) {
        final class GetExistDMUserIdsAction extends nb.l_2<HashSet<Long>> implements a_2<HashSet<Long>> {
            private final Context $context;
            private final Set<Long> $userIdSet;

            GetExistDMUserIdsAction(Context context1, Set<Long> userIdSet1) {
                super(0);
                this.$context = context1;
                this.$userIdSet = userIdSet1;
            }

            @Override
            public HashSet<Long> invoke() {
                HashSet<Long> ids;
                try {
                    SQLiteDatabase db = getReadableDatabase(this.$context);
                    String sql = "SELECT json, did FROM raw_data WHERE row_type=? AND did IN ("
                            + getCommaSeparatedString(new ArrayList<>(this.$userIdSet)) + ")";
                    Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(RowType.DM_USER.getRawValue())});
                    cursor.moveToFirst();
                    ids = new HashSet<>();
                    int n = cursor.getCount();
                    for (int i = 0; i < n; i++) {
                        // Only the did column is read. Ids with no row in raw_data are simply
                        // absent from the result.
                        ids.add(cursor.getLong(1));
                        cursor.moveToNext();
                    }
                    cursor.close();
                } catch (OutOfMemoryError e) {
                    SQLiteRawDataStore.this.logger.e(e);
                    ids = null;
                }
                return ids;
            }
        }
        return Stats.INSTANCE.useDBAccessNoSuspend(new GetExistDMUserIdsAction(context, userIdSet));
    }

    /**
     * Returns true once setRawJson has run, or false with a log if it throws SQLException. Any
     * other exception propagates to the caller.
     */
    public final boolean saveRawJson(Context context, final RowType rowType, final long did, final String json) {
        final class SaveRawJsonAction extends nb.l_2<Boolean> implements a_2<Boolean> {
            private final Context $context;
            private final RowType $rowType;
            private final long $did;
            private final String $json;

            SaveRawJsonAction(Context context1, RowType rowType1, long did1, String json1) {
                super(0);
                this.$context = context1;
                this.$rowType = rowType1;
                this.$did = did1;
                this.$json = json1;
            }

            @Override
            public Boolean invoke() {
                SQLiteDatabase db = getWritableDatabaseWithRetry(this.$context);
                boolean result;
                try {
                    setRawJson(db, this.$rowType, this.$did, this.$json);
                    result = true;
                } catch (SQLException e) {
                    SQLiteRawDataStore.this.logger.e(e);
                    result = false;
                }
                return result;
            }
        }
        return Stats.INSTANCE.useDBAccessNoSuspend(new SaveRawJsonAction(context, rowType, did, json));
    }

    /**
     * Because (row_type, did) is the primary key, INSERT OR REPLACE overwrites an existing row.
     * Both created_at and updated_at are set to now, so a replaced row loses its earlier creation
     * time.
     */
    final void setRawJson(SQLiteDatabase dbParam, RowType rowType, long did, String json) {
        this.logger.d("REPLACE raw json [" + rowType + "] [" + did + ']');
        long now = System.currentTimeMillis();
        dbParam.execSQL("INSERT OR REPLACE INTO raw_data(row_type, did, json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)", new Object[]{Integer.valueOf(rowType.getRawValue()), Long.valueOf(did), json, Long.valueOf(now), Long.valueOf(now)});
    }

    /**
     * Writes DM events and their users through SaveDmEventRawJsonBlock. A null result, as when no
     * database opens, becomes 0.
     */
    public final int saveDMEventRawJson(Context context, final List<? extends DirectMessage> dmList, final List<String> dmJsonList, final List<? extends User> userList, final List<String> userJsonList) {
        Integer num = (Integer) transactionWithDBAccessCountForRawData(context, new SaveDmEventRawJsonBlock(dmList, dmJsonList, this, userList, userJsonList));
        if (num != null) {
            return num.intValue();
        }
        return 0;
    }

    public final int deleteAllRawData(Context context) {
        final class DeleteAllRawDataAction extends nb.l_2<Integer> implements a_2<Integer> {
            private final Context $context;

            DeleteAllRawDataAction(Context context1) {
                super(0);
                this.$context = context1;
            }

            @Override
            public Integer invoke() {
                SQLiteDatabase db = getWritableDatabaseWithRetry(this.$context);
                int deleted;
                try {
                    // Passing "1" as the where clause makes SQLiteDatabase.delete return the
                    // number of rows removed. An SQLException yields 0.
                    deleted = db.delete("raw_data", "1", null);
                } catch (SQLException e) {
                    SQLiteRawDataStore.this.logger.e(e);
                    deleted = 0;
                }
                return deleted;
            }
        }
        return ((Number) Stats.INSTANCE.useDBAccessNoSuspend(new DeleteAllRawDataAction(context))).intValue();
    }

    public final boolean deleteRawJson(Context context, final RowType rowType) {
        final class DeleteRawJsonAction extends nb.l_2<Boolean> implements a_2<Boolean> {
            private final Context $context;
            private final RowType $rowType;

            DeleteRawJsonAction(Context context1, RowType rowType1) {
                super(0);
                this.$context = context1;
                this.$rowType = rowType1;
            }

            @Override
            public Boolean invoke() {
                SQLiteDatabase db = getWritableDatabaseWithRetry(this.$context);
                boolean result = true;
                try {
                    // RowType.INVALID acts as a wildcard that empties the whole table; any other
                    // type removes only its own rows.
                    if (this.$rowType == RowType.INVALID) {
                        db.execSQL("DELETE FROM raw_data");
                    } else {
                        db.execSQL("DELETE FROM raw_data WHERE row_type=?",
                                new Object[]{Integer.valueOf(this.$rowType.getRawValue())});
                    }
                } catch (SQLException e) {
                    SQLiteRawDataStore.this.logger.e(e);
                    result = false;
                }
                return result;
            }
        }
        return Stats.INSTANCE.useDBAccessNoSuspend(new DeleteRawJsonAction(context, rowType)).booleanValue();
    }

    public final int countRawJson(Context context, final RowType rowType) {
        final class CountRawJsonAction extends nb.l_2<Integer> implements a_2<Integer> {
            private final Context $context;
            private final RowType $rowType;

            CountRawJsonAction(Context context1, RowType rowType1) {
                super(0);
                this.$context = context1;
                this.$rowType = rowType1;
            }

            @Override
            public Integer invoke() {
                SQLiteDatabase db = getReadableDatabase(this.$context);
                // For RowType.INVALID this counts every row in the table; for any other type it
                // counts only that type's rows.
                return this.$rowType == RowType.INVALID
                        ? SQLiteUtil.INSTANCE.getIntVal(db, "SELECT count(*) FROM raw_data", null, 0)
                        : SQLiteUtil.INSTANCE.getIntVal(db, "SELECT count(*) FROM raw_data WHERE row_type=?",
                                new String[]{String.valueOf(this.$rowType.getRawValue())}, 0);
            }
        }
        return ((Number) Stats.INSTANCE.useDBAccessNoSuspend(new CountRawJsonAction(context, rowType))).intValue();
    }

    /**
     * Returns the SplitTimeLogger dump as a progress report, or "cannot open db". The did set from
     * metaDb is read before the raw database is opened, so it is gathered even when that open
     * fails.
     */
    public final String doRemoveOldAndNotRelatedRawData(Context context, SQLiteDatabase metaDb) {
        SplitTimeLogger stl = new SplitTimeLogger(true);
        HashSet<Long> allDidAtTab = RawDataUtil.INSTANCE.getAllTabRecordDid(stl, metaDb);
        stl.add("get all did from raw_data (with updatedAt cond.)");
        SQLiteDatabase dbParam = getWritableDatabaseWithRetry(context);
        if (dbParam == null) {
            return "cannot open db";
        }
        // The count is raised here and matched by incClosedDBAccessCount in the finally block, so
        // the scan counts as one access even when it throws.
        Stats.INSTANCE.setSDBAccessingCount(Stats.INSTANCE.getSDBAccessingCount() + 1);
        ArrayList<Long> allDid = null;
        ArrayList<Integer> allRowType = null;
        try {
            long now = System.currentTimeMillis();
            int allCount = SQLiteUtil.INSTANCE.getIntVal(dbParam, "SELECT count(*) FROM raw_data", null, 0);
            stl.add(" counted, start rows selection... [" + allCount + "]");
            if (allCount > 0) {
                allDid = new ArrayList<>(allCount);
                allRowType = new ArrayList<>(allCount);
                // Paging is by 10000 rows. With 25000 rows, the queries use OFFSET 0, 10000 and
                // 20000, and the last returns 5000 rows.
                int fetchCount = 10000;
                int offset = 0;
                while (offset < allCount) {
                    Cursor c = dbParam.rawQuery("SELECT did, row_type, updated_at FROM raw_data LIMIT " + fetchCount + " OFFSET " + offset, null);
                    try {
                    int n3 = c.getCount();
                    stl.add(" requested, start gathering... [n=" + n3 + ", offset=" + offset + ", all=" + allCount + ']');
                    // offset advances by the page size, not by the rows returned, so the loop ends
                    // once it reaches the count taken before the scan.
                    offset += fetchCount;
                    c.moveToFirst();
                    for (int n = 0; n < n3; n++) {
                        // only rows not updated within the last 7 days
                        if (c.getLong(2) < now - 604800000) {
                            allDid.add(Long.valueOf(c.getLong(0)));
                            allRowType.add(Integer.valueOf(c.getInt(1)));
                        }
                        c.moveToNext();
                    }
                    } finally {
                        c.close();
                    }
                    stl.add(" gathered [" + allDid.size() + '/' + offset + '/' + allCount + ']');
                }
            }
        } catch (IllegalStateException e) {
            this.logger.ee(e);
        } catch (CursorIndexOutOfBoundsException e2) {
            this.logger.ee(e2);
        } finally {
            Stats.INSTANCE.incClosedDBAccessCount();
        }
        // allDid is null when the table held no rows at count time, or when the scan failed before
        // the lists were allocated.
        if (allDid == null) {
            stl.add("no records in raw_data");
            return stl.dump("");
        }
        ArrayList<Long> didListFromRawData = new ArrayList<>();
        ArrayList<Integer> rowTypeListFromRawData = new ArrayList<>();
        int n5 = allDid.size();
        int n = 0;
        // Keeps only candidates whose did is absent from metaDb's set. The match ignores row type,
        // so a did found there protects rows of every type.
        while (n < n5) {
            Long l = allDid.get(n);
            long did = l.longValue();
            if (!allDidAtTab.contains(Long.valueOf(did))) {
                didListFromRawData.add(Long.valueOf(did));
                rowTypeListFromRawData.add(allRowType.get(n));
            }
            n++;
        }
        stl.add("done check dids (Java) count[" + didListFromRawData.size() + ']');
        if (didListFromRawData.size() > 0) {
            ArrayList<Long> targetDids = new ArrayList<>();
            ArrayList<Integer> targetRowTypes = new ArrayList<>();
            int n6 = didListFromRawData.size();
            n = 0;
            // Deletes run in batches of 50. For 120 candidates, batches go at the 50th and 100th
            // entries, and the last 20 are deleted after the loop.
            while (n < n6) {
                targetDids.add(didListFromRawData.get(n));
                targetRowTypes.add(rowTypeListFromRawData.get(n));
                if (targetDids.size() >= 50) {
                    doDeleteDidTransaction(dbParam, targetDids, targetRowTypes, stl);
                    // The delete block keeps references to these same lists, not copies, so they
                    // are cleared only after doDeleteDidTransaction returns.
                    targetDids.clear();
                    targetRowTypes.clear();
                }
                n++;
            }
            if (targetDids.size() >= 1) {
                doDeleteDidTransaction(dbParam, targetDids, targetRowTypes, stl);
            }
        } else {
            stl.add("no matches");
        }
        return stl.dump("doRemoveOldAndNotRelatedRawData(SQLite)");
    }

    /**
     * Reports the size in whole KB with thousands separators, rounded down. For example, 1500
     * bytes reads 1KB, anything under 1024 bytes reads 0KB, and a missing file reads 0B.
     */
    public final String getFileSize(Context context) {
        String dbPath = context.getApplicationInfo().dataDir + "/databases/raw_data.db";
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            return "0B";
        }
        return CommaSeparatedStringExKt.getToCommaSeparatedString(dbFile.length() / 1024) + "KB";
    }

    /**
     * Opens raw_data.db at version 1. Its Companion hands out a single instance per process.
     */
    public static final class RawDataDatabaseHelper extends SQLiteOpenHelper {
        public static final Companion Companion = new Companion((g_2) null);
        private static final int DB_VERSION = 1;
        private static RawDataDatabaseHelper sSingleton;
        private final MyLogger logger;

        private RawDataDatabaseHelper(Context context, MyLogger logger2) {
            super(context, "raw_data.db", (SQLiteDatabase.CursorFactory) null, 1);
            this.logger = logger2;
        }

        public RawDataDatabaseHelper(Context context, MyLogger logger2, g_2 marker) {
            this(context, logger2);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(g_2 marker) {
                this();
            }

            /**
             * The first call creates the helper with the application context, so it outlives any
             * one activity. Later calls return that same helper and ignore the context and logger
             * passed in. Synchronizing on the Companion stops two threads from each creating a
             * helper.
             */
            public final RawDataDatabaseHelper getInstance(Context dbContext, MyLogger logger) {
                RawDataDatabaseHelper helper;
                synchronized (this) {
                    if (RawDataDatabaseHelper.sSingleton == null) {
                        RawDataDatabaseHelper.sSingleton = new RawDataDatabaseHelper(dbContext.getApplicationContext(), logger, (g_2) null);
                    }
                    helper = RawDataDatabaseHelper.sSingleton;
                }
                return helper;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs the versions; the schema is left as it is.
            this.logger.ii("oldVersion[" + oldVersion + "], newVersion[" + newVersion + ']');
        }

        private final void createTables(SQLiteDatabase db) {
            SQLiteRawDataStore.Companion.createRawDataTable(db, this.logger);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

        /**
         * IF NOT EXISTS lets this run against a database that already has the table. The composite
         * primary key is what makes the INSERT OR REPLACE writes replace rows rather than add
         * duplicates.
         */
        public final void createRawDataTable(SQLiteDatabase db, MyLogger logger) {
            logger.ii("CREATE TABLE raw_data");
            db.execSQL("CREATE TABLE IF NOT EXISTS raw_data (row_type INTEGER NOT NULL, did INTEGER NOT NULL, json TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY (row_type, did))");
        }
    }
}
