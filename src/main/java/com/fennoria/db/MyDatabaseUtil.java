/*
 * Creates, queries and removes rows in the SQLite tables tab_record and account_tab_info, and
 * opens the shared database file through a single lazily created helper. Callers either pass an
 * open SQLiteDatabase to the row methods or let the Context-taking wrappers fetch one: a readable
 * handle for executeWithReadableDatabase, or a writable handle from getWritableDatabaseWithRetry
 * for getTabIdOrCreate and transactionWithDBAccessCount. The wrappers run their work inside
 * Stats.INSTANCE.useDBAccessNoSuspend or SQLiteUtil's transaction helper and return what that call
 * returns. DatabaseHelper owns the schema: it builds the version 4 tables on a fresh install and
 * adds the missing pieces when an older file is opened.
 */
package com.fennoria.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.SystemClock;

import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.RowType;
import com.fennoria.domain.Stats;
import com.fennoria.domain.TabKey;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import jp.quasatro.util.MyLog;

public final class MyDatabaseUtil {

    /**
     * Shared instance through which the other methods in this file, and the wrappers' callbacks,
     * reach each other.
     */
    public static final MyDatabaseUtil INSTANCE = new MyDatabaseUtil();

    // --------------------------------------------------------------------
    //
    // TabRecord
    //
    // --------------------------------------------------------------------

    public final TabRecord addTabRecord(SQLiteDatabase db, long tabId, RowType rowType, long did,
                                                             long targetUserId, String data) {

        // Inserts one row with created_at and updated_at set to the same millisecond timestamp,
        // then returns a TabRecord that carries only rid, rowType, did and data, not tabId or the
        // timestamps.
        try {
            ContentValues values = new ContentValues();
            values.put("tabid", tabId);
            values.put("row_type", rowType.getRawValue());
            values.put("did", did);
            values.put("record_data", data);

            long currentTime = System.currentTimeMillis();
            values.put("created_at", currentTime);
            values.put("updated_at", currentTime);

            values.put("target_user_id", targetUserId);

            // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, for
            // example when the unique index on (tabid, row_type, did) already holds this triple,
            // and that -1 is copied into record.rid.
            long rid = db.insert("tab_record", null, values);

            TabRecord record = new TabRecord();
            record.rid = rid;
            record.rowType = rowType;
            record.did = did;
            record.data = data;
            return record;
        } catch (SQLException e) {
            MyLog.e(e);
            return null;
        }
    }

    public final int deleteTabRecord(SQLiteDatabase db, long rid) {
        // Stays 0 when db is null or the delete throws, so callers can't tell those cases apart
        // from "no row matched".
        int deletedCount = 0;

        try {
            MyLog.d("DELETE: rid[" + rid + "]");

            if (db != null) {
                // The rid is bound as a string argument; rid is the primary key, so the count is 0
                // or 1.
                deletedCount = db.delete("tab_record", "rid" + "=?", new String[]{"" + rid});
            }
        } catch (SQLException e) {
            MyLog.e(e);
        }
        return deletedCount;
    }

    public final boolean deleteTabRecord(SQLiteDatabase db, long tabId, RowType rowType, long did) {

        try {
            MyLog.d("DELETE [" + tabId + "][" + rowType + "][" + did + "]");

            // Uses execSQL, which reports no affected-row count, so the method returns true
            // whenever the statement runs, even if no row matched.
            db.execSQL("DELETE FROM " + "tab_record" + " WHERE " + "tabid" + "=? AND " + "row_type" + "=? AND " + "did" + "=?",
                    new Object[]{tabId, rowType.getRawValue(), did}
            );

            return true;
        } catch (SQLException e) {
            MyLog.e(e);
            return false;
        }
    }

    /**
     * 読み取り専用DBを取得して指定のファンクションを実行する。
     */
    public final <T> T executeWithReadableDatabase(final Context context, final Function1<? super SQLiteDatabase, ? extends T> executable) {

        // The readable handle is fetched inside the Stats wrapper rather than before it, so the
        // lookup itself is part of the wrapped work; the unchecked cast returns whatever the
        // function returned.
        return (T) Stats.INSTANCE.useDBAccessNoSuspend(new Function0<T>() {
            public final T invoke() {
                SQLiteDatabase readableDatabase = MyDatabaseUtil.INSTANCE.getReadableDatabase(context);
                return executable.invoke(readableDatabase);
            }
        });
    }

    public final SQLiteDatabase getReadableDatabase(Context context) {

        // データベース取得
        SQLiteOpenHelper helper = DatabaseHelper.Companion.getInstance(context);

        // Goes through the shared helper, so every caller gets a handle on the same "tabtweets.db"
        // file.
        SQLiteDatabase readableDatabase = helper.getReadableDatabase();
        return readableDatabase;
    }

    // --------------------------------------------------------------------
    //
    // AccountTabInfo
    //
    // --------------------------------------------------------------------

    public final long getTabId(SQLiteDatabase db, AccountId twitterAccountId, TabKey tabKey) {

        MyLog.d("MyDatabaseUtil.getTabId");
        // Looks up the single tab row for this (account, tab key) pair; the unique index
        // account_tab_info_uk1 allows at most one. The account id is bound as the string form of
        // the AccountId object, and -1 is returned when no row exists.
        long tabId = SQLiteUtil.INSTANCE.getLongVal(db,
                "SELECT " +
                        "tabid" +
                        " FROM " + "account_tab_info" +
                        " WHERE " + "account_id" + "=?" +
                        " AND " + "tab_key" + "=?",
                new String[]{"" + twitterAccountId, tabKey.getValue()}, -1L);
        MyLog.d(" MyDatabaseUtil.getTabId:" + tabId);
        return tabId;
    }

    public final long getTabIdOrCreate(final Context context, final AccountId twitterAccountId, final TabKey tabKey) {

        MyLog.d("MyDatabaseUtil.getTabIdOrCreate");

        // The anonymous Function0 returns a boxed Long from invoke by delegating to
        // invokeTabIdOrCreate; the result comes back as a Number and is unboxed here.
        return ((Number) Stats.INSTANCE.useDBAccessNoSuspend(new Function0<Long>() {
            public final long invokeTabIdOrCreate() {
                // Needs a writable handle because the lookup may be followed by an insert.
                SQLiteDatabase db = MyDatabaseUtil.INSTANCE.getWritableDatabaseWithRetry(context);
                return MyDatabaseUtil.INSTANCE.getTabIdOrCreate(db, twitterAccountId, tabKey);
            }

            public Long invoke() {
                return invokeTabIdOrCreate();
            }
        })).longValue();
    }

    public final long getTabIdOrCreate(SQLiteDatabase db, AccountId twitterAccountId, TabKey tabKey) {

        // get tabId
        long tabId = INSTANCE.getTabId(db, twitterAccountId, tabKey);

        // -1 is the "not found" default from getTabId; in that case a new row is inserted with
        // unread_did set to -1, and the new row id becomes the tab id. If that insert fails,
        // insert's own -1 is returned.
        if (tabId == -1) {
            ContentValues values = new ContentValues();
            values.put("account_id", twitterAccountId.getValue());
            values.put("tab_key", tabKey.getValue());
            values.put("unread_did", -1);

            long currentTime = System.currentTimeMillis();
            values.put("created_at", currentTime);
            values.put("updated_at", currentTime);

            tabId = db.insert("account_tab_info", null, values);
        }

        return tabId;
    }

    /**
     * write access
     */
    public final SQLiteDatabase getWritableDatabaseWithRetry(Context context) {
        // A null context yields a null handle, which transactionWithDBAccessCount checks for
        // before running its block.
        if (context == null) {
            return null;
        }

        // SQLiteException の場合は 500ms 待って最大 10 回まで試行する

        int retryCount = 10;
        // Example: if opening fails three times and then succeeds, the caller waits about 1500 ms
        // and gets the handle from the fourth try. On the tenth failure the exception is rethrown
        // instead of sleeping again.
        for (int i = 0; i < retryCount; i++) {
            try {
                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getWritableDatabase();
                return db;
            } catch (SQLiteException e) {
                MyLog.e(e);
                if (i == retryCount - 1) {
                    throw e;
                }
                SystemClock.sleep(500);
                MyLog.d("getWritableDatabaseWithRetry: retry[" + (i + 1) + "/" + retryCount + "]");
            }
        }
        return null;
    }

    // --------------------------------------------------------------------
    //
    // TabRecord
    //
    // --------------------------------------------------------------------

    public final boolean hasTabRecord(SQLiteDatabase db, long tabId, RowType rowType, long did) {

        // Counts matching rows with a default of 0; the unique index tab_record_uk1 on the same
        // three columns keeps the count at 0 or 1.
        int count = SQLiteUtil.INSTANCE.getIntVal(db,
                "SELECT count(" + "rid" + ")" +
                        " FROM " + "tab_record" +
                        " WHERE " + "tabid" + "=?" +
                        " AND " + "row_type" + "=?" +
                        " AND " + "did" + "=?",
                new String[]{"" + tabId, "" + rowType.getRawValue(), "" + did}, 0
        );
        return count > 0;
    }

    /**
     * 書き込み可能DBを取得してトランザクション内で指定のファンクションを実行する。
     */
    public final <T> T transactionWithDBAccessCount(final Context context, final Function1<? super SQLiteDatabase, ? extends T> block) {

        // The handle is fetched before the transaction starts; a null handle, which only comes
        // from a null context, skips the block and returns null.
        final SQLiteDatabase db = INSTANCE.getWritableDatabaseWithRetry(context);
        if (db != null) {
            // The block receives the same handle that the transaction was opened on, so all its
            // statements join that transaction.
            return (T) SQLiteUtil.INSTANCE.transactionWithDBAccessCount(db, new Function0<T>() {
                public final T invoke() {
                    return block.invoke(db);
                }
            });
        }
        return null;
    }

    // --------------------------------------------------------------------
    //
    // SQLiteOpenHelper
    //
    // --------------------------------------------------------------------

    /**
     * SQLiteOpenHelper
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Holds the one helper shared by every caller; it is only assigned inside the synchronized
         * getInstance.
         */
        public static DatabaseHelper sSingleton;

        /**
         * Compared with the file's stored version when the database is opened, which decides
         * whether onCreate or onUpgrade runs.
         */
        public static final int DB_VERSION = 4;

        public static final Companion Companion = new Companion();

        /**
         * コンストラクタ
         */
        public DatabaseHelper(final Context context) {
            super(context, "tabtweets.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            MyLog.i("DatabaseHelper.onCreate");

            // Runs only when no database file exists yet, so it must build the complete current
            // schema by itself.
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {

            // create account_tab_info
            MyLog.i("CREATE TABLE " + "account_tab_info");
            // tabid is the row id that getTabIdOrCreate returns and that tab_record rows point to
            // through their tabid column.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "account_tab_info" + " ("
                    + "tabid" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_id" + " INTEGER NOT NULL, "
                    + "tab_key" + " TEXT NOT NULL, "
                    + "unread_did" + " INTEGER NOT NULL, "
                    + "created_at" + " INTEGER NOT NULL, "
                    + "updated_at" + " INTEGER NOT NULL "
                    + ")");
            MyLog.i("CREATE UNIQUE INDEX account_tab_info_uk1");
            db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS account_tab_info_uk1 "
                            + " ON " + "account_tab_info" + " (" + "account_id" + ", " + "tab_key" + ")");

            // create tab_record
            MyLog.i("CREATE TABLE " + "tab_record");
            // Created without target_user_id; the column is added at the end of createTables, so a
            // fresh database ends with the same layout as an upgraded one.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "tab_record" + " ("
                    + "rid" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "tabid" + " INTEGER NOT NULL, "
                    + "row_type" + " INTEGER NOT NULL, "
                    + "did" + " INTEGER NOT NULL, "
                    + "record_data" + " TEXT, "
                    + "created_at" + " INTEGER NOT NULL, "
                    + "updated_at" + " INTEGER NOT NULL "
                    + ")");
            MyLog.i("CREATE UNIQUE INDEX tab_record_uk1");
            db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS tab_record_uk1 "
                            + " ON " + "tab_record" + " (" + "tabid" + ", " + "row_type" + ", " + "did" + ")");

            // create raw_data
            MyLog.i("CREATE TABLE " + "raw_data");
            // raw_data is keyed by (row_type, did), so each raw JSON entry can exist once per kind
            // and id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "raw_data" + " ("
                    + "row_type" + " INTEGER NOT NULL, "
                    + "did" + " INTEGER NOT NULL, "
                    + "json" + " TEXT NOT NULL, "
                    + "created_at" + " INTEGER NOT NULL, "
                    + "updated_at" + " INTEGER NOT NULL, "
                    + "PRIMARY KEY (" + "row_type" + ", " + "did" + ")"
                    + ")");

            // create user_info
            Companion.createUserInfo(db);

            // Must stay after the CREATE TABLE for tab_record, because ALTER TABLE needs the table
            // to exist; running it twice on one file would fail because the column would already
            // exist.
            alterTableTabRecordAddColumnTargetUserId(db);
        }

        private void alterTableTabRecordAddColumnTargetUserId(SQLiteDatabase db) {
            // db upgrade: add column target_user_id to tab_record
            MyLog.i("ALTER TABLE " + "tab_record" + " ADD COLUMN " + "target_user_id");
            db.execSQL("ALTER TABLE " + "tab_record" + " ADD COLUMN " + "target_user_id" + " INTEGER");
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onOpen(final SQLiteDatabase db) {

            super.onOpen(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {

            MyLog.i("DatabaseHelper.onUpgrade: oldVersion[" + oldVersion + "], newVersion[" + newVersion + "]");

            // Versions before 2 had no user_info table. Example: a file at version 1 opened by
            // version 4 code runs both branches, creating user_info and then adding
            // target_user_id; a file at version 2 or 3 runs only the second branch.
            if (oldVersion == 1 && newVersion >= 2) {
                Companion.createUserInfo(db);
            }

            if (oldVersion <= 3 && newVersion == 4) {
                alterTableTabRecordAddColumnTargetUserId(db);
            }
        }

        public static final class Companion {

            /**
             * Shared by onCreate and onUpgrade; the IF NOT EXISTS clauses make a repeated call
             * harmless.
             */
            public final void createUserInfo(SQLiteDatabase db) {
                // db upgrade: old: create table user_info
                MyLog.i("CREATE TABLE " + "user_info");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "user_info" + " ("
                        + "user_id" + " INTEGER PRIMARY KEY NOT NULL, "
                        + "screen_name" + " TEXT NOT NULL, "
                        + "name" + " TEXT NOT NULL, "
                        + "profile_url" + " TEXT NOT NULL, "
                        + "last_mentioned_at" + " INTEGER NOT NULL, "
                        + "created_at" + " INTEGER NOT NULL, "
                        + "updated_at" + " INTEGER NOT NULL)");

                // create index
                MyLog.i("CREATE INDEX user_info_index");
                // Non-unique index on (last_mentioned_at, updated_at) for queries that sort or
                // filter users by those times.
                db.execSQL("CREATE INDEX IF NOT EXISTS user_info_index "
                        + " ON " + "user_info" + " (" + "last_mentioned_at" + ", " + "updated_at" + ")");

            }

            /**
             * シングルトンインスタンス取得
             */
            public final synchronized DatabaseHelper getInstance(final Context context) {
                // Built from the application context, so the singleton does not keep an activity
                // or other short-lived context alive; synchronization keeps two threads from each
                // creating a helper.
                if (sSingleton == null) {
                    sSingleton = new DatabaseHelper(context.getApplicationContext());
                }
                return sSingleton;
            }
        }

    }

}
