/*
 * Implements the DatabaseRepository on local SQLite. It covers debug counts for the whole database
 * and the current tab, replacing a tab's records, and pruning old pinned tweets and tab records
 * together with the raw data that only they referenced. Reads go through
 * MyDatabaseUtil.executeWithReadableDatabase and writes through getWritableDatabaseWithRetry. Raw
 * JSON storage is reached through SQLiteRawDataStore and RawDataRepositoryImpl, which are built
 * fresh on each call, so the class holds no state beyond context and logger. Pruning keeps one
 * order: find the dids that only one tab_record row refers to, delete the tab_record rows, then
 * delete the raw data for those dids.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDiskIOException
import androidx.lifecycle.LifecycleCoroutineScope
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.R
import com.fennoria.db_api.TabRecordOrderType
import com.fennoria.db_api.TabRecordsLimitInfo
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyListDataUtil
import com.fennoria.db_util.SQLiteRawDataStore
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import java.io.File
import com.fennoria.common.R as CommonR

/**
 * Every member opens its own database access per call, so the class can be shared freely and keeps
 * nothing between calls.
 */
class DatabaseRepositoryImpl(private val context: Context, override val logger: MyLogger) : DatabaseRepository, KoinComponent {

    constructor(context: Context) : this(context, MyLogger(""))

    /**
     * Runs a fresh count query on every read, so the value is never cached and always reflects the
     * table at that moment.
     */
    override val tabRecordCount: Int
        get() = MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record", null, 0)
        }

    /**
     * This and the next two calls each build a new SQLiteRawDataStore from the logger alone; the
     * context is passed to the call itself.
     */
    override fun getSQLiteRawDataSize(): String =
        SQLiteRawDataStore(logger).getFileSizeAsString(context)

    override fun getSQLiteRawDataCount(): Int =
        SQLiteRawDataStore(logger).countRawJson(context)

    override fun getSQLiteCompressedRawDataCount(): Int =
        SQLiteRawDataStore(logger).countCompressedRawJson(context)

    override fun gatherDatabaseInfoForDebug(curPaneInfo: PaneInfo?, accountIdWIN: AccountIdWIN): String {
        val dbFileName = "${context.applicationInfo.dataDir}/databases/tabtweets.db"
        val dbFile = File(dbFileName)
        // Size is whole kilobytes by integer division: 1,536,000 bytes gives 1500 before comma
        // formatting. A missing file yields "not found", but the table counts below are still
        // appended.
        var info = if (dbFile.exists()) "${(dbFile.length() / 1024).toCommaSeparatedString}KB" else "not found"
        // The lambda's last expression, info, is what the readable-database helper hands back as
        // the method's result.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            // データベース情報
            val accountTabInfoCount = SQLiteUtil.getIntVal(db, "SELECT count(tabid) FROM account_tab_info", null, 0)
            info += "\n  account_tab_info: ${accountTabInfoCount}"
            val tabRecordCount = SQLiteUtil.getIntVal(db, "SELECT count(rid) FROM tab_record", null, 0)
            info += "\n  tab_record: ${tabRecordCount}"
            val userInfoCount = SQLiteUtil.getIntVal(db, "SELECT count(user_id) FROM user_info", null, 0)
            info += "\n  user_info: ${userInfoCount}"
            val userPinnedTweetCount = SQLiteUtil.getIntVal(db, "SELECT count(user_id) FROM user_pinned_tweet", null, 0)
            info += "\n  user_pinned_tweet: ${userPinnedTweetCount}"

            // 現在のタブID
            if (curPaneInfo != null) {
                // Current-tab lines appear only when a pane is given and has a tab key. A tab id
                // that is not found prints as null, and the per-tab record count is then skipped.
                val tabKey = curPaneInfo.tabKey
                if (tabKey != null) {
                    val tabId = AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey)
                    info += "\n  tabid(current): $tabId"
                    if (tabId != null) {
                        val perTabRecordCount = MyDatabaseUtil.getTabRecordCount(db, tabId)
                        info += "\n  tab_record(current): ${perTabRecordCount}"
                    }
                }
            }
            val eventLogCount = SQLiteUtil.getIntVal(db, "SELECT count(id) FROM event_log", null, 0)
            info += "\n  event_log: ${eventLogCount}"
            val apiCallHistoryCount = SQLiteUtil.getIntVal(db, "SELECT count(id) FROM api_call_history", null, 0)
            info += "\n  api_call_history: ${apiCallHistoryCount}"
            val fediverseRelationCount = SQLiteUtil.getIntVal(db, "SELECT count(*) FROM fediverse_relation", null, 0)
            info += "\n  fediverse_relation: ${fediverseRelationCount}"
            val fediverseUserInfoCount = SQLiteUtil.getIntVal(db, "SELECT count(*) FROM fediverse_user_info", null, 0)
            info += "\n  fediverse_user_info: ${fediverseUserInfoCount}"
            info
        }
    }

    override suspend fun replaceTabRecordsAndDeleteUnusedRecords(
        accountIdWIN: AccountIdWIN,
        tabKey: TabKey,
        listData: List<ListData>,
        isRealtime: Boolean
    ) {
        // Both helpers are created per call from the same context and logger; the tab store does
        // the replace and the raw repository does the cleanup.
        val rawDataRepository = RawDataRepositoryImpl(context, logger)
        val tabDataStore = TabDataStoreImpl(context, logger)

        // Timing starts before the replace so that the first log line covers the whole tab_record
        // update.
        val start = System.currentTimeMillis()

        // tab_record を置き換えて未使用レコードを取得する
        val unusedRecords = tabDataStore.replaceTabRecordsAndGetUnusedRecords(accountIdWIN, tabKey, listData)
        logger.ddWithElapsedTime({ "tab_records saved[${listData.size}records] [$tabKey] elapsed[{elapsed}ms]" }, start)

        // Returning early skips both the pause and the delete when the replace left no records
        // unused.
        if (unusedRecords.isEmpty()) {
            // 未使用のデータがなければそのまま終了する
            logger.dd { "no unused records [$tabKey]" }
            return
        }

        // 少し待機してから削除する
        if (!isRealtime) {
            // Only non-realtime saves suspend for 20 ms before deleting; realtime updates go
            // straight to the delete.
            delay(20)
        }

        // 未使用のデータがあれば削除する
        val start2 = System.currentTimeMillis()
        // Only the records returned by the replace are removed, so raw data still listed for this
        // tab is kept.
        rawDataRepository.deleteRecords(unusedRecords)
        logger.ddWithElapsedTime({ "deleted unused records[${unusedRecords.size}records] [$tabKey] elapsed[{elapsed}ms]" }, start2)
    }

    override fun deleteOldUserPinnedTweetRecords(screenName: ScreenName?) {
        Stats.useDBAccessNoSuspend {
            // If no writable database is obtained, the block returns without deleting or logging
            // anything.
            val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return@useDBAccessNoSuspend
            val startMills = System.currentTimeMillis()
            try {
                // With a screen name, all of that user's pinned rows are removed regardless of
                // age. Without one, rows whose updated_at is older than 15 days are removed for
                // every user.
                val count = if (screenName != null) {
                    // 指定ユーザー分削除
                    db.delete(
                        "user_pinned_tweet",
                        "screen_name=?", arrayOf(screenName.rawValue)
                    )
                } else {
                    // 15日以上前のレコードを削除
                    val threshold = System.currentTimeMillis() - 15 * 24 * 3600 * 1000
                    // 15 days is 15*24*3600*1000 = 1,296,000,000 ms, which still fits in Int. Rows
                    // with updated_at below now minus that are deleted, with the threshold bound
                    // as a string argument.
                    db.delete(
                        "user_pinned_tweet",
                        "updated_at < ?", arrayOf("${threshold}")
                    )
                }
                logger.ddWithElapsedTime({ " user_pinned_tweet deleted ($count) [{elapsed}ms]" }, startMills)
            } catch (e: SQLiteDiskIOException) {
                logger.e(e)
            } catch (e: SQLiteDatabaseCorruptException) {
                logger.e(e)
            }
        }
    }

    /**
     * Deletes this tab's records, or with limitInfo only those beyond the limit row, then removes
     * the raw data of dids that no other tab_record row still uses. Progress text is reported
     * through newMessageInvoker as each phase starts.
     */
    override suspend fun deleteOldTabRecords(tabId: TabId, limitInfo: TabRecordsLimitInfo?, newMessageInvoker: (String) -> Unit) {
        Stats.useDBAccess {
            logger.dd { "start: tabId=$tabId, limitInfo=$limitInfo" }
            val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return@useDBAccess
            val startMills = System.currentTimeMillis()
            try {
                // Progress messages follow the phases in order: two search steps, the tab_record
                // delete (all or limited), then the raw_data delete.
                newMessageInvoker("Searching for records to be deleted...(1)")

                // row_type毎に削除対象を求める
                val rowTypes = gatherRowTypesOfTabRecords(db, tabId)

                // row_typeのリストを使って削除対象DIDをすべて取得
                val targetDidMap = mutableMapOf<RowType, MutableList<String>>()
                newMessageInvoker("Searching for records to be deleted...(2)")
                // For each row type, the outer query counts tab_record rows per did across all
                // tabs. A did also shown in another tab counts 2 or more, so its raw data is kept.
                for (rowType in rowTypes) {
                    // Without limitInfo, every did of this tab and row type is a candidate,
                    // matching the full delete below.
                    val cursor = if (limitInfo == null) {
                        db.rawQuery(
                            "SELECT did, record_data, count(did) FROM tab_record " +
                                    "WHERE did IN (SELECT did FROM tab_record WHERE tabid=? AND row_type=?) " +
                                    "GROUP BY did",
                            arrayOf(tabId.toString(), rowType.rawValue.toString())
                        )
                    } else {
                        when (limitInfo.orderType) {
                            // didLimit is bound as a string parameter and compared with did as it
                            // is stored in the table.
                            TabRecordOrderType.DID_DESC -> {
                                // didLimit より小さいDIDのレコードが対象
                                db.rawQuery(
                                    "SELECT did, record_data, count(did) FROM tab_record\n" +
                                            " WHERE did IN (SELECT did FROM tab_record WHERE tabid=? AND row_type=? AND did < ?)\n" +
                                            " GROUP BY did\n",
                                    arrayOf(tabId.toString(), rowType.rawValue.toString(), limitInfo.didLimit)
                                )
                            }
                            // The subquery picks the target_user_id of the didLimit row in this
                            // tab. If no such row exists, the comparison is against NULL and
                            // matches nothing, so this branch yields no targets.
                            TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID -> {
                                // didLimit のレコードより target_user_id が大きいレコードが対象
                                db.rawQuery(
                                    "SELECT did, record_data, count(did) FROM tab_record\n" +
                                            " WHERE did IN (SELECT did FROM tab_record WHERE tabid=? AND row_type=? AND target_user_id > (SELECT target_user_id FROM tab_record WHERE tabid=? AND did=?))\n" +
                                            " GROUP BY did\n",
                                    arrayOf(tabId.toString(), rowType.rawValue.toString(), tabId.toString(), limitInfo.didLimit)
                                )
                            }
                        }
                    }
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // body never runs and the map gets no entry for this type.
                    cursor.moveToFirst()
                    val count = cursor.count
                    logger.ddWithElapsedTime({ " rowType=${rowType.name} (${rowType.rawValue}), size=${count} [{elapsed}ms]" }, startMills)
                    cursor.use {
                        while (!cursor.isAfterLast) {
                            val did = cursor.getString(0)
                            val recordData = cursor.getString(1)
                            val recordCount = cursor.getInt(2)
                            logger.dd { "  did=$did, count=$recordCount, recordData=$recordData" }
                            // Misskeyの場合は元のIDをdidとして使う
                            val realDid = MkyListDataUtil.getMisskeyRealDidFromRecordData(recordData)?.did ?: did
                            // Example: a did in this tab and in one other tab has count 2 and is
                            // skipped. A did only in this tab has count 1 and is queued under its
                            // row type.
                            if (recordCount == 1) {
                                // 1つだけの場合は削除対象
                                targetDidMap.getOrPut(rowType) { mutableListOf() }.add(realDid)
                            }
                            cursor.moveToNext()
                        }
                    }
                }
                for (entry in targetDidMap) {
                    logger.dd { " delete target: rowType=${entry.key.name}, size=${entry.value.size}" }
                }
                // This delete must run after the counting loop; once these rows are gone, the
                // counts could no longer show which dids were referenced only here. It uses the
                // same conditions as the queries above, so the deleted rows match the collected
                // targets.
                val count = if (limitInfo == null) {
                    newMessageInvoker("Deleting tab records...(all)")
                    db.delete(
                        "tab_record",
                        "tabid=?",
                        arrayOf(tabId.toString())
                    )
                } else {
                    newMessageInvoker("Deleting tab records...(limited)")
                    when (limitInfo.orderType) {
                        TabRecordOrderType.DID_DESC -> {
                            db.delete(
                                "tab_record",
                                "tabid=? AND did < ?",
                                arrayOf(tabId.toString(), limitInfo.didLimit)
                            )
                        }
                        TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID -> {
                            db.delete(
                                "tab_record",
                                "tabid=? AND target_user_id > (SELECT target_user_id FROM tab_record WHERE tabid=? AND did=?)",
                                arrayOf(tabId.toString(), tabId.toString(), limitInfo.didLimit)
                            )
                        }
                    }
                }
                logger.ddWithElapsedTime({ " tab_record deleted ($count) [{elapsed}ms]" }, startMills)

                newMessageInvoker("Deleting raw_data records...")
                val sqliteRawDataStore = SQLiteRawDataStore(logger)
                // Raw data goes last, grouped by row type. If the tab_record delete threw, the
                // catch below is reached and no raw data is removed.
                sqliteRawDataStore.deleteRawDataRecords(context, targetDidMap)

                logger.ddWithElapsedTime({ " raw_data deleted [{elapsed}ms]" }, startMills)

            } catch (e: SQLiteDiskIOException) {
                logger.e(e)
            } catch (e: SQLiteDatabaseCorruptException) {
                logger.e(e)
            }
        }
    }

    // 指定タブのレコードに含まれるrow_typeを取得する
    private fun gatherRowTypesOfTabRecords(db: SQLiteDatabase, tabId: TabId): Set<RowType> {
        // GROUP BY returns each row_type of the tab once, so the loop in deleteOldTabRecords runs
        // one query per distinct type.
        val cursor = db.rawQuery(
            "SELECT row_type FROM tab_record WHERE tabid=? GROUP BY row_type",
            arrayOf(tabId.toString())
        )
        cursor.moveToFirst()
        val rowTypes = mutableSetOf<RowType>()
        cursor.use {
            while (!cursor.isAfterLast) {
                val rowTypeInt = cursor.getInt(0)
                val rowType = RowType.fromInt(rowTypeInt)
                rowTypes.add(rowType)
                cursor.moveToNext()
            }
        }
        return rowTypes
    }

    override fun getTabInfoForDebug(pi: PaneInfo, accountIdWIN: AccountIdWIN): String {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            var info = ""
            // Without a tab key the result is an empty string; with a key but no tab id it is
            // "tabid=null".
            val tabKey = pi.tabKey
            if (tabKey != null) {
                val tabId = AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey)
                info = "tabid=$tabId"
                if (tabId != null) {
                    val tabRecordCount = MyDatabaseUtil.getTabRecordCount(db, tabId)
                    info += ", record=$tabRecordCount"
                }
            }
            info
        }
    }

    /**
     * Uses the context passed in rather than the repository's own. It always returns true once the
     * use case finishes, and exceptions from it propagate to the caller.
     */
    override suspend fun resetTabDataAsync(context: Context): Boolean {
        logger.dd { "start task" }
        val task = DeleteAllTabRecordsUseCase(context)
        task.resetTabDataAsync()
        logger.dd { "complete task" }
        return true // success
    }

    override fun showVacuumDBTaskConfirmDialog(context: Context, lifecycleScope: LifecycleCoroutineScope, hasIncludeAttachment: Boolean) {
        val builder = MyAlertDialog.Builder(context).apply {
            setAppIcon()
            setTitle(R.string.config_vacuum_db)
            setMessage(R.string.config_vacuum_db_confirm_message)
            // The vacuum starts only from the OK button, with hasIncludeAttachment passed through.
            // Cancel just closes the dialog and nothing is run.
            setPositiveButton(CommonR.string.common_ok) { _, _ ->
                VacuumDBUseCase(context, lifecycleScope, hasIncludeAttachment).start()
            }
            setNegativeButton(CommonR.string.common_cancel, null)
        }
        builder.create().show()
    }

}
