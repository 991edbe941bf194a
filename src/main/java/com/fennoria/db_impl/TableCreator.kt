/*
 * Builds and upgrades the app's SQLite schema, logging each statement before it runs it on the
 * database passed in. create lays down the base tables and indexes, then calls every later upgrade
 * step in version order, so a new database ends up with the same schema as a fully migrated one.
 * migrate receives the stored and target versions and runs only the steps whose version is above
 * oldVersion and at or below newVersion, in ascending order. The ALTER TABLE ADD COLUMN steps fail
 * in SQLite if the column already exists, so each must run at most once per database, and both the
 * version ranges in migrate and the fixed sequence in create keep to that.
 */
package com.fennoria.db_impl

import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.domain.RowType
import jp.quasatro.util.MyLogger

/**
 * Keeps no state besides the logger, so a new instance created just to rebuild one table behaves
 * like a shared one.
 */
class TableCreator(private val logger: MyLogger) {

    /**
     * Expects a database that lacks the added columns: the CREATE statements use IF NOT EXISTS,
     * but the ALTER TABLE steps called at the end would fail with a duplicate column error if
     * those columns were already there.
     */
    fun create(db: SQLiteDatabase) {
        logger.ii("CREATE TABLE account_tab_info")
        // tabid is the AUTOINCREMENT key that tab_record rows carry, and the notification-record
        // delete selects on it through account_tab_info.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS account_tab_info ("
                    + "tabid INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_id INTEGER NOT NULL, "
                    + "tab_key TEXT NOT NULL, "
                    + "unread_did INTEGER NOT NULL, "
                    + "created_at INTEGER NOT NULL, "
                    + "updated_at INTEGER NOT NULL "
                    + ")"
        )
        // Allows only one tab row per account and tab_key, so a second insert of the same pair
        // fails with a constraint error.
        logger.ii("CREATE UNIQUE INDEX account_tab_info_uk1")
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS account_tab_info_uk1 "
                    + " ON account_tab_info (account_id, tab_key)"
        )

        logger.ii("CREATE TABLE tab_record")
        // row_type holds a RowType rawValue, and the Misskey deletes below select on that column.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS tab_record ("
                    + "rid INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "tabid INTEGER NOT NULL, "
                    + "row_type INTEGER NOT NULL, "
                    + "did INTEGER NOT NULL, "
                    + "record_data TEXT, "
                    + "created_at INTEGER NOT NULL, "
                    + "updated_at INTEGER NOT NULL "
                    + ")"
        )
        logger.ii("CREATE UNIQUE INDEX tab_record_uk1")
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS tab_record_uk1 "
                    + " ON tab_record (tabid, row_type, did)"
        )

        // From here on, order matters. Each alter runs after the CREATE of the table it changes,
        // for example event_log is created just before its elapsed_time column is added. The steps
        // follow the same version order as migrate.
        SQLiteRawDataStore.createRawDataTable(db, logger)
        createUserInfo(db)
        alterTableTabRecordAddColumnTargetUserId(db)
        createUserPinnedTweetTable(db)
        createEventLogTable(db)
        alterTableEventLogAddColumnElapsedTime(db)
        alterTableAccountTabInfoAddColumnInstanceName(db)
        // On a new database these two deletes remove nothing, which leaves the end state the same
        // as a migrated database.
        deleteMisskeyTabRecords(db)
        deleteMisskeyNotificationTabRecords(db)
        createApiCallHistoryTable(db)
        createFediverseRelationTable(db)
        createFediverseUserInfoTable(db)
    }

    /**
     * UserInfoDataStoreImpl and UserInfoDelegate call this to rebuild user_info when a query
     * reports the table missing. IF NOT EXISTS makes a repeat call harmless.
     */
    fun createUserInfo(db: SQLiteDatabase) {
        logger.ii("CREATE TABLE user_info")
        // user_id is an INTEGER PRIMARY KEY, so it is the rowid itself, and the INSERT OR REPLACE
        // in UserInfoDelegate overwrites the row that has the same id.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS user_info ("
                    + "user_id INTEGER PRIMARY KEY NOT NULL,"
                    + " screen_name TEXT NOT NULL,"
                    + " name TEXT NOT NULL,"
                    + " profile_url TEXT NOT NULL,"
                    + " last_mentioned_at INTEGER NOT NULL,"
                    + " created_at INTEGER NOT NULL,"
                    + " updated_at INTEGER NOT NULL"
                    + ")"
        )
        logger.ii("CREATE INDEX user_info_index")
        // Indexes the same two columns, in the same order, that the user lookups sort by.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS user_info_index "
                    + " ON user_info (last_mentioned_at, updated_at)"
        )
    }

    /**
     * A step runs when the range from oldVersion to newVersion crosses its version. For example,
     * oldVersion 7 and newVersion 13 runs the steps for 8, 9, 12 and 13, in that order, and
     * nothing else. Ascending order means each alter finds its table already created by an earlier
     * step.
     */
    fun migrate(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        logger.ii("oldVersion[$oldVersion], newVersion[$newVersion]")

        if (oldVersion == 1 && newVersion >= 2) {
            createUserInfo(db)
        }
        if (oldVersion < 4 && newVersion >= 4) {
            alterTableTabRecordAddColumnTargetUserId(db)
        }
        if (oldVersion < 5 && newVersion >= 5) {
            createUserPinnedTweetTable(db)
        }
        if (oldVersion < 6 && newVersion >= 6) {
            createEventLogTable(db)
        }
        if (oldVersion < 7 && newVersion >= 7) {
            alterTableEventLogAddColumnElapsedTime(db)
        }
        if (oldVersion < 8 && newVersion >= 8) {
            alterTableAccountTabInfoAddColumnInstanceName(db)
        }
        if (oldVersion < 9 && newVersion >= 9) {
            deleteMisskeyTabRecords(db)
        }
        if (oldVersion < 12 && newVersion >= 12) {
            deleteMisskeyNotificationTabRecords(db)
        }
        if (oldVersion < 13 && newVersion >= 13) {
            createApiCallHistoryTable(db)
        }
        if (oldVersion < 16 && newVersion >= 16) {
            createFediverseRelationTable(db)
        }
        if (oldVersion < 18 && newVersion >= 18) {
            createFediverseUserInfoTable(db)
        }
    }

    /**
     * The column is nullable with no default, so existing event_log rows read NULL for
     * elapsed_time.
     */
    private fun alterTableEventLogAddColumnElapsedTime(db: SQLiteDatabase) {
        logger.ii("ALTER TABLE event_log ADD COLUMN elapsed_time")
        db.execSQL(
            "ALTER TABLE event_log ADD COLUMN " +
                    "elapsed_time INTEGER"
        )
    }

    /**
     * Existing tabs read NULL for instance_name after this step.
     */
    private fun alterTableAccountTabInfoAddColumnInstanceName(db: SQLiteDatabase) {
        logger.ii("ALTER TABLE account_tab_info ADD COLUMN instance_name")
        db.execSQL(
            "ALTER TABLE account_tab_info ADD COLUMN " +
                    "instance_name TEXT"
        )
    }

    /**
     * id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite assigns a rowid when no id is
     * given, and it may reuse the largest one after that row is deleted.
     */
    private fun createApiCallHistoryTable(db: SQLiteDatabase) {
        logger.ii("CREATE TABLE api_call_history")

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS api_call_history (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "service_name TEXT NOT NULL, " +
                    "api_method_name TEXT NOT NULL, " +
                    "elapsed_time INTEGER NOT NULL, " +
                    "count INTEGER NOT NULL" +
                    ")"
        )
    }

    private fun createEventLogTable(db: SQLiteDatabase) {
        logger.ii("CREATE TABLE event_log")

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS event_log (" +
                    "id INTEGER PRIMARY KEY NOT NULL, " +
                    "level INTEGER NOT NULL, " +
                    "account_id INTEGER NOT NULL, " +
                    "type INTEGER NOT NULL, " +
                    "message TEXT NOT NULL, " +
                    "count INTEGER NOT NULL, " +
                    "url TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL" +
                    ")"
        )
    }

    /**
     * The table is keyed by screen_name rather than user_id, so it holds one row per screen name.
     */
    private fun createUserPinnedTweetTable(db: SQLiteDatabase) {
        logger.ii("CREATE TABLE user_pinned_tweet")

        db.execSQL(
            "CREATE TABLE IF NOT EXISTS user_pinned_tweet (" +
                    "screen_name TEXT PRIMARY KEY NOT NULL, " +
                    "user_id INTEGER NOT NULL, " +
                    "pinned_tweet_id INTEGER NOT NULL, " +
                    "closed INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL" +
                    ")"
        )
    }

    /**
     * The column is added as nullable, so tab_record rows written before this step hold NULL
     * target_user_id.
     */
    private fun alterTableTabRecordAddColumnTargetUserId(db: SQLiteDatabase) {
        logger.ii("ALTER TABLE tab_record ADD COLUMN target_user_id")
        db.execSQL(
            "ALTER TABLE tab_record ADD COLUMN " +
                    "target_user_id INTEGER"
        )
    }

    /**
     * Removes every tab_record row of the two Misskey row types across all tabs. The bound strings
     * match the INTEGER row_type column because SQLite converts them to numbers under that
     * column's affinity. The count is used only for the log.
     */
    private fun deleteMisskeyTabRecords(db: SQLiteDatabase) {
        logger.ii("DELETE Misskey tab_records")
        val deleteCount = db.delete(
            "tab_record",
            "row_type=? OR row_type=?",
            arrayOf(RowType.MKY_NOTE.rawValue.toString(), RowType.MKY_PAGER.rawValue.toString())
        )
        logger.ii(" => deleted $deleteCount records")
    }

    /**
     * The subquery selects tabs by tab_key, so records under that key are deleted for every
     * account. The account_tab_info rows themselves remain.
     */
    private fun deleteMisskeyNotificationTabRecords(db: SQLiteDatabase) {
        logger.ii("DELETE Misskey tab_records (notification tab only)")
        val deleteCount = db.delete(
            "tab_record",
            "tabid IN (SELECT tabid FROM account_tab_info WHERE tab_key=?)",
            arrayOf("mky_notifications")
        )
        logger.ii(" => deleted $deleteCount records")
    }

    /**
     * The three-column PRIMARY KEY makes each (account_id, account_instance_name, user_full_acct)
     * unique, so the same user seen from another account or instance is a separate row. account_id
     * is TEXT here, unlike the INTEGER account_id of account_tab_info and event_log.
     */
    private fun createFediverseRelationTable(db: SQLiteDatabase) {
        val tableName = "fediverse_relation"
        val columnNameAccountId = "account_id"
        val columnNameAccountInstanceName = "account_instance_name"
        val columnNameUserAcct = "user_full_acct"
        val columnNameIsFollowing = "isFollowing"
        val columnNameIsFollowed = "isFollowed"
        val columnNameIsBlocking = "isBlocking"
        val columnNameIsBlocked = "isBlocked"
        val columnNameIsShowBoost = "isShowBoost"
        val columnNameCreatedAt = "created_at"
        val columnNameUpdatedAt = "updated_at"

        logger.ii("CREATE TABLE $tableName")
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS $tableName (
                  $columnNameAccountId TEXT NOT NULL,
                  $columnNameAccountInstanceName TEXT NOT NULL,
                  $columnNameUserAcct TEXT NOT NULL,
                  $columnNameIsFollowing INTEGER NOT NULL,
                  $columnNameIsFollowed INTEGER NOT NULL,
                  $columnNameIsBlocking INTEGER NOT NULL,
                  $columnNameIsBlocked INTEGER NOT NULL,
                  $columnNameIsShowBoost INTEGER NOT NULL,
                  $columnNameCreatedAt INTEGER NOT NULL,
                  $columnNameUpdatedAt INTEGER NOT NULL,
                  PRIMARY KEY ($columnNameAccountId, $columnNameAccountInstanceName, $columnNameUserAcct)
                )
            """.trimIndent()
        )
    }

    /**
     * Uses the same composite key as fediverse_relation, stores user_id as TEXT, and indexes
     * last_mentioned_at and updated_at in the same way user_info does.
     */
    private fun createFediverseUserInfoTable(db: SQLiteDatabase) {
        val tableName = "fediverse_user_info"
        val columnNameAccountId = "account_id"
        val columnNameAccountInstanceName = "account_instance_name"
        val columnNameUserAcct = "user_full_acct"
        val columnNameUserId = "user_id"
        val columnNameName = "name"
        val columnNameEmojisJsonArray = "emojis_json_array"
        val columnNameProfileUrl = "profile_url"
        val columnNameLastMentionedAt = "last_mentioned_at"
        val columnNameCreatedAt = "created_at"
        val columnNameUpdatedAt = "updated_at"

        logger.ii("CREATE TABLE $tableName")
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS $tableName (
                  $columnNameAccountId TEXT NOT NULL,
                  $columnNameAccountInstanceName TEXT NOT NULL,
                  $columnNameUserAcct TEXT NOT NULL,
                  $columnNameUserId TEXT NOT NULL,
                  $columnNameName TEXT NOT NULL,
                  $columnNameEmojisJsonArray TEXT NOT NULL,
                  $columnNameProfileUrl TEXT NOT NULL,
                  $columnNameLastMentionedAt INTEGER NOT NULL,
                  $columnNameCreatedAt INTEGER NOT NULL,
                  $columnNameUpdatedAt INTEGER NOT NULL,
                  PRIMARY KEY ($columnNameAccountId, $columnNameAccountInstanceName, $columnNameUserAcct)
                )
            """.trimIndent()
        )

        logger.ii("CREATE INDEX ${tableName}_index")
        db.execSQL(
            """
                CREATE INDEX IF NOT EXISTS ${tableName}_index ON $tableName ($columnNameLastMentionedAt, $columnNameUpdatedAt)
            """.trimIndent()
        )
    }
}
