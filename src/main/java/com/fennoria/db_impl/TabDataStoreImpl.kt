package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.AccountTabInfo
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.TabRecordOrderType
import com.fennoria.db_api.TabRecordToSave
import com.fennoria.db_api.TabRecordsLimitInfo
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.shared_api.ServiceFunctionProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class TabDataStoreImpl(private val context: Context, private val logger: MyLogger) : TabDataStore, KoinComponent {

    private val serviceFunctionProvider: ServiceFunctionProvider by inject { parametersOf(logger) }

    /**
     * A single compiled statement is reused, and each record rebinds all seven parameters. The
     * first SQLException stops the loop and returns false, and rows inserted before it are not
     * undone here.
     */
    private fun addTabRecords(db: SQLiteDatabase, recordList: List<TabRecordToSave>): Boolean {
        try {
            db.compileStatement(
                "INSERT INTO tab_record (tabid, row_type, did, record_data, created_at, updated_at, target_user_id) VALUES (?, ?, ?, ?, ?, ?, ?)"
            ).use { statement ->
                for (record in recordList) {
                    statement.bindLong(1, record.tabId.value)
                    statement.bindLong(2, record.rowType.rawValue.toLong())
                    statement.bindString(3, record.did)
                    val recordData = record.recordData
                    if (recordData != null) {
                        statement.bindString(4, recordData)
                    } else {
                        statement.bindNull(4)
                    }
                    // The time is read per record, so created_at and updated_at match within a row
                    // but can differ between rows of one batch.
                    val now = System.currentTimeMillis()
                    statement.bindLong(5, now)
                    statement.bindLong(6, now)
                    statement.bindLong(7, record.targetUserId)
                    statement.executeInsert()
                }
            }
            return true
        } catch (e: SQLException) {
            MyLog.e(e)
            return false
        }
    }

    /**
     * Maps a ListData to the row to store. Types that are never persisted return null, and the
     * caller skips null.
     */
    private fun listDataToTabRecordToSave(
        listData: ListData,
        tabId: TabId,
        updatedAt: Long
    ): TabRecordToSave? {
        // didForTableKey is also the key used to decide which old rows are dropped on replace.
        val did = listData.didForTableKey
        return when (listData.type) {
            ListData.Type.TW_STATUS -> {
                // targetUserId carries updatedAt, the position counter from
                // replaceTabRecordsAndGetUnusedRecords, not a user id. Ordering by target_user_id
                // ASC therefore gives back the list order: three items saved in one pass get 0, 1
                // and 2.
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.STATUS,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt
                )
            }
            ListData.Type.BS_STATUS -> {
                // BS_STATUS
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.BS_STATUS,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt,
                )
            }
            ListData.Type.TW_TWEET -> {
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.TW2_TWEET,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt,
                )
            }
            ListData.Type.MST_STATUS -> {
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.MST_STATUS,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt,
                )
            }
            // Misskey items are converted by the service provider, which also picks the row type
            // and record data.
            ListData.Type.MKY_NOTE,
            ListData.Type.MKY_FAVORITE,
            ListData.Type.MKY_USER_REACTION -> {
                val recordData = serviceFunctionProvider.convertListDataToRecordData(listData, tabId, updatedAt)
                recordData
            }
            ListData.Type.MKY_PAGER,
            ListData.Type.MST_PAGER -> {
                serviceFunctionProvider.convertListDataToRecordData(listData, tabId, updatedAt)
            }
            ListData.Type.MST_NOTIFICATION -> {
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.MST_NOTIFICATION,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt,
                )
            }
            ListData.Type.MKY_NOTIFICATION -> {
                serviceFunctionProvider.convertListDataToRecordData(listData, tabId, updatedAt)
            }
            ListData.Type.MST_CONVERSATION -> {
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.MST_CONVERSATION,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt,
                )
            }
            ListData.Type.TW_PAGER,
            ListData.Type.TW_TOKEN_PAGER,
            ListData.Type.TW_MODERN_PAGER,
            ListData.Type.TW_SEARCH_NEXT_QUERY -> {
                serviceFunctionProvider.convertListDataToRecordData(listData, tabId, updatedAt)
            }
            ListData.Type.BS_PAGER -> {
                serviceFunctionProvider.convertListDataToRecordData(listData, tabId, updatedAt)
            }
            ListData.Type.BS_NOTIFICATION -> {
                TabRecordToSave(
                    tabId = tabId,
                    rowType = RowType.BS_NOTIFICATION,
                    did = did,
                    recordData = null,
                    targetUserId = updatedAt,
                )
            }
            // These types are not kept in tab_record. They are logged as unexpected and yield
            // null.
            ListData.Type.TAI_PAGER,
            ListData.Type.TAI_NOTIFICATION,
            ListData.Type.TAI_STATUS,
            ListData.Type.TAI_NEWS,
            ListData.Type.TAI_USER,
            ListData.Type.BS_FEED,
            ListData.Type.BS_USER,
            ListData.Type.ONE_STATUS_LOADER,
            ListData.Type.TW_CURSOR,
            ListData.Type.TW_PAGE,
            ListData.Type.TW_USER,
            ListData.Type.TW_RT_USER,
            ListData.Type.DUMMY_SPACER,
            ListData.Type.SEARCH_AROUND_TWEETS_PAGER,
            ListData.Type.FUNCTION_BUTTON,
            ListData.Type.SIMPLE_LABEL,
            ListData.Type.MST_ANNOUNCEMENT,
            ListData.Type.MST_USER,
            ListData.Type.MST_LIST,
            ListData.Type.MST_TAG,
            ListData.Type.MKY_USER,
            ListData.Type.MKY_LIST,
            ListData.Type.MKY_ANNOUNCEMENT -> {
                logger.ee("unexpected listData type: ${listData.type}")
                null
            }
        }
    }

    override fun deckToTabIdMap(accountIdWIN: AccountIdWIN, deck: Deck): Map<PaneInfo, Long> {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            MyDatabaseUtil.deckToTabIdMap(db, accountIdWIN, deck)
        }
    }

    override fun deleteAccount(accountId: AccountId) {
        val begin = System.currentTimeMillis()
        var deletedTabRecords = 0
        var deletedAccountTabInfos = 0
        // The tab_record delete has to run first, because its subquery reads the account_tab_info
        // rows that the second delete removes. Both deletes run in one transaction.
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            deletedTabRecords = db.delete(
                "tab_record",
                "tabid IN (SELECT tabid FROM account_tab_info WHERE account_id=?)",
                arrayOf(accountId.toString())
            )
            deletedAccountTabInfos = db.delete(
                "account_tab_info",
                "account_id=?",
                arrayOf(accountId.toString())
            )
        } ?: return
        logger.ddWithElapsedTime("DeleteAccountUseCase: deleted tab_record[" + deletedTabRecords + "records]" +
                ", account_tab_info[" + deletedAccountTabInfos + "records] elapsed[{elapsed}ms]", begin)
    }

    override fun deleteStatusRecord(accountIdWIN: AccountIdWIN, tabKey: TabKey, didOrMisskeyId: String, rowType: RowType) {
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)
        if (db == null) {
            logger.e("no db connection")
            return
        }
        Stats.useDBAccessNoSuspend {
            val tabId = AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey)
            if (tabId != null) {
                // For these row types the record is matched by the converted long id's decimal
                // string, not by the raw id.
                val did = when (rowType) {
                    RowType.MKY_NOTE,
                    RowType.MKY_FAVORITE -> { serviceFunctionProvider.convertMisskeyIdToLongId(didOrMisskeyId).toString() }
                    else -> { didOrMisskeyId }
                }
                MyDatabaseUtil.deleteTabRecord(db, tabId, rowType, did)
            } else {
                // When no tab exists for the account and key, nothing is deleted and the case is
                // only logged.
                logger.ee("tab なし[${accountIdWIN}, $tabKey]")
            }
        }
    }

    /**
     * Returns 0 without touching anything when no writable database is available.
     */
    override fun deleteTabRecord(recordId: Long): Int {
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)
        if (db == null) {
            logger.e("no db connection")
            return 0
        }
        return Stats.useDBAccessNoSuspend {
            logger.ii("delete from db[$recordId]")
            MyDatabaseUtil.deleteTabRecord(db, recordId)
        }
    }

    /**
     * Records are deleted one by one, outside a transaction. The return value is the sum of the
     * rows deleted per id, and it is 0 when no database is available.
     */
    private suspend fun deleteTabRecords(targetRecordIds: Array<Long>): Int {
        return Stats.useDBAccess {
            val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)
            if (db == null) {
                logger.e("no db connection")
                return@useDBAccess 0
            }
            var count = 0
            for (recordId in targetRecordIds) {
                logger.ii("delete from db[$recordId]")
                count += MyDatabaseUtil.deleteTabRecord(db, recordId)
            }
            return@useDBAccess count
        }
    }

    /**
     * The work runs on the IO dispatcher after a 100 ms delay. The caller gets no result.
     */
    override fun deleteTabRecordsAsync(coroutineScope: CoroutineScope, vararg targetRecordIds: Long) {
        coroutineScope.launch(Dispatchers.IO) {
            logger.dd { "${MyLog.getCallerMethodName()}, start" }
            delay(100)
            val begin = System.currentTimeMillis()
            val deleted = deleteTabRecords(targetRecordIds.toTypedArray())
            logger.ddWithElapsedTime("${MyLog.getCallerMethodName()} : delete items from db [${targetRecordIds.joinToString()}] deleted[$deleted], [{elapsed}ms]", begin)
        }
    }

    /**
     * Keys of tabIdToTitleMap are the tabs that must survive. Only tabs with the listed key
     * prefixes and an updated_at older than the cutoff are candidates.
     */
    override fun deleteUnusedOldTabRecords(tabIdToTitleMap: Map<Long, String>) {
        val homeTabIdSet = tabIdToTitleMap.keys
        val startTime = System.currentTimeMillis()
        Stats.useDBAccessNoSuspend {
            // Without a database the method skips the work, but "done" is still logged below.
            val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return@useDBAccessNoSuspend
                logger.dd { "start: homeTabIdSet.size=${homeTabIdSet.size}" }
            // Every delete commits together. If anything throws before setTransactionSuccessful,
            // endTransaction in finally rolls all of them back.
            SQLiteUtil.beginTransactionNonExclusive(db)
            try {
                val pendingTabIdList = ArrayList<Long>()
                val cursor = db.rawQuery(
                    "SELECT tabid FROM account_tab_info WHERE (" +
                            "tab_key LIKE 'mytweet_%' OR " +
                            "tab_key LIKE 'favorite_%' OR " +
                            "tab_key LIKE 'search_%' OR " +
                            "tab_key LIKE 'quoted_tweets_%') AND " +
                            "updated_at < ?",
                    arrayOf(
                        (System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L).toString()
                    )
                )
                cursor.moveToFirst()
                val count = cursor.count
                pendingTabIdList.ensureCapacity(count)
                logger.dd { "更新日が 3 日以上前の「ユーザ/お気に入り/検索タブ/引用ツイート」の tabId 数[$count]" }
                for (i in 0 until count) {
                    pendingTabIdList.add(cursor.getLong(0))
                    cursor.moveToNext()
                }
                cursor.close()

                // This map is used only to give each candidate a title in the log, when
                // tabIdToTitleMap has none.
                val allAccountTabInfoMap = getAllAccountTabInfo().map {
                    Pair(it.tabId.value, it.tabKey.value)
                }.toMap()

                var deletedTabRecords = 0
                var deletedAccountTabInfos = 0
                for (pendingTabId in pendingTabIdList) {
                    val tabTitle = tabIdToTitleMap[pendingTabId] ?: allAccountTabInfoMap[pendingTabId]
                    // A tab in the keep set is never deleted, however old its updated_at is.
                    if (homeTabIdSet.contains(pendingTabId)) {
                        logger.dd { "[$pendingTabId][$tabTitle] => ホームタブに含まれるので削除しない" }
                    } else {
                        logger.dd { "[$pendingTabId][$tabTitle] => ホームタブに含まれないので削除する" }
                        // Each removed tab loses its tab_record rows first and then its
                        // account_tab_info row.
                        deletedTabRecords += db.delete(
                            "tab_record",
                            "tabid=?",
                            arrayOf(pendingTabId.toString())
                        )
                        deletedAccountTabInfos += db.delete(
                            "account_tab_info",
                            "tabid=?",
                            arrayOf(pendingTabId.toString())
                        )
                    }
                }
                logger.dd { "deleted tab_record[$deletedTabRecords], account_tab_info[$deletedAccountTabInfos]" }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        logger.ddWithElapsedTime("done [{elapsed}ms]", startTime)
    }

    override fun getAllAccountTabInfo(): Array<AccountTabInfo> {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            ArrayList<AccountTabInfo>().also { result ->
                val begin = System.currentTimeMillis()
                db.rawQuery(
                    "SELECT tabid, account_id, tab_key, unread_did, created_at, updated_at FROM account_tab_info",
                    null
                ).use { cursor ->
                    cursor.moveToFirst()
                    val count = cursor.count
                    logger.ddWithElapsedTime("[{elapsed}ms] count[$count]", begin)
                    result.ensureCapacity(count)
                    for (i in 0 until count) {
                        result.add(
                            AccountTabInfo(
                                TabId(cursor.getLong(0)),
                                AccountId(cursor.getString(1)),
                                TabKey(cursor.getString(2)),
                                cursor.getLong(3),
                                cursor.getLong(4),
                                cursor.getLong(5)
                            )
                        )
                        cursor.moveToNext()
                    }
                }
                logger.ddWithElapsedTime("done [{elapsed}ms]", begin)
            }
        }.toTypedArray()
    }

    /**
     * This method replaces the tab's stored records with listDataList. It returns the old
     * (rowType, did) pairs that are absent from the new list and that getUnusedRecords reports as
     * unused. It runs in three phases: read the existing rows, compare, then rewrite.
     */
    suspend fun replaceTabRecordsAndGetUnusedRecords(
        accountIdWIN: AccountIdWIN,
        tabKey: TabKey,
        listDataList: List<ListData>
    ): List<Pair<RowType, String>> {
        // This local logger shadows the injected one. this.logger is the MyLogger, and logger here
        // is the split-time logger that is dumped at the end.
        val logger = SplitTimeLogger(TkConfig.getDebugMode())

        val result = ArrayList<Pair<RowType, String>>()   // 未使用となった tab_record (rowType, did)

        // The placeholder -1 is replaced once the read block runs. Every later query uses the
        // replaced value.
        var tabId = TabId(-1)
        val pendingDeleteList = ArrayList<Pair<RowType, String>>() // 削除待ちレコード (rowType, did)

        MyDatabaseUtil.executeWithReadableDatabase(context, this.logger) { db ->
            tabId = AccountTabInfoUtil.getTabIdOrCreate(db, accountIdWIN, tabKey)
            // 指定の tabId の既存レコード一覧を tab_record テーブルから取得し pendingDeleteList に入れる(後で削除するか確認する)
            logger.add("既存のレコード取得開始")
            db.rawQuery(
                "SELECT row_type, did FROM tab_record WHERE tabid=?",
                arrayOf(tabId.toString())
            ).use { cursor ->
                cursor.moveToFirst()
                val recordCount = cursor.count
                for (i in 0 until recordCount) {
                    val rowType = RowType.fromInt(cursor.getInt(0))
                    val did = cursor.getString(1)
                    pendingDeleteList.add(Pair(rowType, did))
                    cursor.moveToNext()
                }
            }

            logger.add("既存のレコード取得完了: 既存レコード[${pendingDeleteList.size}], 新レコード[${listDataList.size}]")
        }

        // Other coroutines get a chance to run between phases.
        yield()

        // 既存のレコードのうち、今回取得したレコードに存在しないものは「削除対象」とする
        logger.add("削除されるレコードの判定開始")
        val deleteList = ArrayList<Pair<RowType, String>>() // 真の削除待ちレコード (rowType, did)
        // Matching is by did only, not by row type. An old record whose did reappears under
        // another row type is not treated as deleted.
        val newRecordIdSet = listDataList.map { it.didForTableKey }.toSet()
        for (oldItem in pendingDeleteList) {
            val (rowType, did) = oldItem
            // did が新しいレコードIDに含まれるかを調べる(含まれていたら削除しない)
            if (newRecordIdSet.contains(did)) continue

            deleteList.add(Pair(rowType, did))
            this.logger.dd { "削除対象: tabid[$tabId], rowType[$rowType], did[$did]" }
        }
        logger.add("削除されるレコードの判定完了: 削除対象[${deleteList.size}]")

        yield()

        MyDatabaseUtil.transactionWithDBAccessCount(context, this.logger) { db ->
            // clear old records

            logger.add("レコード削除開始")
            // All of the tab's rows are deleted and then rewritten in the same transaction. The
            // delete and the inserts commit together.
            val deleted = db.delete("tab_record", "tabid=?", arrayOf(tabId.toString()))
            logger.add("レコード削除完了: deleted[$deleted]")

            // add new records
            logger.add("レコード追加開始")
            var dataId: Long = 0
            val recordList = ArrayList<TabRecordToSave>()
            for (listData in listDataList) {
                // The counter advances for every item, including ones that map to null, so
                // positions can have gaps. For example, [A, DUMMY_SPACER, B] gives A 0 and B 2.
                // Order is kept, but positions are not always consecutive.
                val updatedAt = dataId++
                val record = listDataToTabRecordToSave(listData, tabId, updatedAt)
                if (record != null) {
                    recordList.add(record)
                }
            }
            // If an insert throws, addTabRecords stops, logs and returns false. The delete and the
            // rows inserted so far stay in this transaction.
            addTabRecords(db, recordList)
            logger.add("レコード追加完了: inserted[${recordList.size}]")
        }

        // get unused records
        logger.add("削除レコードの未使用チェック開始")
        // Batches hold 20 entries, with a 20 ms delay before each one. For example, 45 entries are
        // checked as 0–19, 20–39 and 40–44.
        for (index in 0 until deleteList.size step 20) {
            delay(20) // スレッドに処理を返す
            val newList =
                deleteList.subList(index, (index + 20).coerceAtMost(deleteList.size))
            logger.add("未使用チェック: start[$index], count[${newList.size}], all[${deleteList.size}]")
            MyDatabaseUtil.executeWithReadableDatabase(context, this.logger) { db ->
                result.addAll(MyDatabaseUtil.getUnusedRecords(db, newList))
            }
        }
        logger.add("削除レコードの未使用チェック完了, 未使用レコード[${result.size}]")

        this.logger.dd { logger.dump("tabId[$tabId], tabKey[$tabKey]") }

        return result
    }

    override fun getNotLoadedRecordCount(tabId: TabId, limitInfo: TabRecordsLimitInfo): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            when (limitInfo.orderType) {
                // This counts the records below didLimit in did order.
                TabRecordOrderType.DID_DESC -> {
                    SQLiteUtil.getIntVal(
                        db,
                        "SELECT count(rid) FROM tab_record WHERE tabid=? AND did < ?",
                        arrayOf<String>(tabId.toString(), limitInfo.didLimit),
                        0
                    )
                }
                // This counts records placed after the one whose did equals didLimit. If that
                // record is absent, the subquery yields NULL, no comparison with it is true, and
                // the count is 0.
                TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID -> {
                    SQLiteUtil.getIntVal(
                        db,
                        "SELECT count(rid) FROM tab_record WHERE tabid=? AND target_user_id > \n (SELECT target_user_id FROM tab_record WHERE tabid=? AND did=?)\n",
                        arrayOf<String>(tabId.toString(), tabId.toString(), limitInfo.didLimit),
                        0
                    )
                }
            }
        }
    }

    /**
     * An empty string is the fallback passed when no row matches the tab and did.
     */
    override fun getRecordData(tabId: TabId, longDataId: Long): String {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val recordData = SQLiteUtil.getStringVal(
                db,
                "SELECT record_data FROM tab_record WHERE tabid=? AND did=?",
                arrayOf<String>(tabId.toString(), longDataId.toString()),
                ""
            )
            logger.dd { "recordData[$recordData], tabId[$tabId], longDataId[$longDataId]" }
            recordData
        }
    }

    override fun getTabId(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId? {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey)
        }
    }

    override fun getTabIdOrCreate(accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId {
        logger.dd { "" }
        return Stats.useDBAccessNoSuspend {
            val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)
            AccountTabInfoUtil.getTabIdOrCreate(db, accountIdWIN, tabKey)
        }
    }

    /**
     * -1 means the tab does not exist, which keeps it apart from a tab with 0 records.
     */
    override fun getTabRecordCount(accountIdWIN: AccountIdWIN, tabKey: TabKey): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val tabId = AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey)
            if (tabId != null) {
                MyDatabaseUtil.getTabRecordCount(db, tabId)
            } else {
                -1   // tab なし
            }
        }
    }

    override fun getTabRecordCount(tabId: TabId): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            MyDatabaseUtil.getTabRecordCount(db, tabId)
        }
    }

    /**
     * limit is an Int, so interpolating it puts only digits into the SQL. Rows come back in the
     * query's order.
     */
    private fun getTabRecordList(tabId: TabId, limit: Int, orderBy: TabRecordOrderType): ArrayList<TabRecord> {
        logger.dd { "start" }
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            ArrayList<TabRecord>().also { resultList ->
                val cursor = when (orderBy) {
                    TabRecordOrderType.DID_DESC -> {
                        // This gives the highest did first.
                        db.rawQuery(
                            "SELECT rid, row_type, did, record_data, updated_at FROM tab_record WHERE tabid=? ORDER BY did DESC LIMIT $limit",
                            arrayOf<String>(tabId.toString())
                        )
                    }
                    TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID -> {
                        // This gives the saved list order, since target_user_id holds the
                        // insertion position.
                        db.rawQuery(
                            "SELECT rid, row_type, did, record_data, updated_at FROM tab_record WHERE tabid=? ORDER BY target_user_id ASC LIMIT $limit",
                            arrayOf<String>(tabId.toString())
                        )
                    }
                }
                cursor.moveToFirst()
                val count = cursor.count
                logger.dd { "tabId[$tabId], count[$count], orderType[$orderBy], limit[$limit]" }
                resultList.ensureCapacity(count)
                for (i in 0 until count) {
                    val item = TabRecord()
                    item.rid = cursor.getLong(0)
                    item.rowType = RowType.fromInt(cursor.getInt(1))
                    item.did = DataId(cursor.getString(2))
                    item.data = cursor.getString(3)
                    item.updatedAt = cursor.getLong(4)
                    resultList.add(item)
                    cursor.moveToNext()
                }
                cursor.close()
            }
        }
    }

    override fun getTabRecordListOrderByDidDesc(tabId: TabId, limit: Int): ArrayList<TabRecord> {
        return getTabRecordList(tabId, limit, TabRecordOrderType.DID_DESC)
    }

    override fun getTabRecordListOrderByInsertedOrder(tabId: TabId, limit: Int): ArrayList<TabRecord> {
        return getTabRecordList(tabId, limit, TabRecordOrderType.INSERTED_ORDER_BY_TARGET_USER_ID)
    }

    override fun getUnreadCount(
        accountIdWIN: AccountIdWIN,
        tabKey: TabKey,
        rowTypeMstNotification: Boolean
    ): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val tabId = AccountTabInfoUtil.getTabId(db, accountIdWIN, tabKey) ?: return@executeWithReadableDatabase 0
            val unreadDid = SQLiteUtil.getLongVal(
                db,
                "SELECT unread_did FROM account_tab_info WHERE tabid=?",
                arrayOf<String>(tabId.toString()),
                -1
            )
            // -1 is the fallback when the tab has no account_tab_info row. Both -1 and 0 are
            // treated as no unread id.
            if (unreadDid != -1L && unreadDid != 0L) {
                // For these tabs the count is the unread record's target_user_id, its position in
                // the saved list, so it equals the number of entries above it. A record saved at
                // position 5 has 5 entries before it. Other tabs count records whose did is
                // greater than the unread did.
                if (rowTypeMstNotification) {
                    SQLiteUtil.getIntVal(
                        db,
                        "SELECT target_user_id FROM tab_record WHERE tabid=? AND did=?",
                        arrayOf<String>(tabId.toString(), unreadDid.toString()),
                        0
                    )
                } else {
                    SQLiteUtil.getIntVal(
                        db,
                        "SELECT count(rid) FROM tab_record WHERE tabid=? AND did > ?",
                        arrayOf<String>(tabId.toString(), unreadDid.toString()),
                        0
                    )
                }
            } else {
                0 // 未読idなし
            }
        }
    }

    /**
     * -1 is returned when the tab has no account_tab_info row.
     */
    override fun getUnreadDataId(tabId: TabId): Long {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val unreadDid = SQLiteUtil.getLongVal(
                db,
                "SELECT unread_did FROM account_tab_info WHERE tabid=?",
                arrayOf<String>(tabId.toString()),
                -1L
            )
            logger.d("MyDatabaseUtil.getUnreadRecordId: unreadDid[$unreadDid], tabId[$tabId]")
            unreadDid
        }
    }

    /**
     * An empty string is returned when the tab has no account_tab_info row.
     */
    override fun getUnreadDataIdAsString(tabId: TabId): String {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val unreadDid = SQLiteUtil.getStringVal(
                db,
                "SELECT unread_did FROM account_tab_info WHERE tabid=?",
                arrayOf<String>(tabId.toString()),
                ""
            )
            logger.d("MyDatabaseUtil.getUnreadDataIdAsString: unreadDid[$unreadDid], tabId[$tabId]")
            unreadDid
        }
    }

    override fun hasTabRecord(
        accountIdWIN: AccountIdWIN,
        tabKey: TabKey,
        searchTargetStatusId: String,
        rowType: RowType
    ): Boolean {
        val begin = System.currentTimeMillis()
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val tabId = AccountTabInfoUtil.getTabIdOrCreate(db, accountIdWIN, tabKey)
            val found = MyDatabaseUtil.hasTabRecord(db, tabId, rowType, searchTargetStatusId)
            logger.ddWithElapsedTime("DB検索結果: [" + found + "], [" + tabKey + "], [" + tabId + "], [" + searchTargetStatusId + "] elapsed[{elapsed}ms]", begin)
            found
        }
    }

    /**
     * The id is stored as its decimal string, the same form as the string variant.
     */
    override fun setAccountTabUnreadDataId(tabId: TabId, dataId: Long): Boolean {
        return setAccountTabUnreadDataIdAsString(tabId, dataId.toString())
    }

    override fun setAccountTabUnreadDataIdAsString(tabId: TabId, unreadDid: String): Boolean {
        logger.dd { "tabId[$tabId], unreadDid[$unreadDid]" }
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)

        var result = false

        try {
            // updated_at is refreshed here as well. This keeps the tab newer than the 3-day cutoff
            // used by deleteUnusedOldTabRecords.
            db!!.execSQL(
                "UPDATE account_tab_info SET unread_did=?, updated_at=? WHERE tabid=?",
                arrayOf<Any>(unreadDid, System.currentTimeMillis(), tabId)
            )

            result = true

            logger.dd { "updated, tabId[$tabId], unreadDid[$unreadDid]" }

        } catch (e: SQLException) {
            logger.e(e)
        }

        return result
    }
}
