/*
 * Keeps the DM_EVENT rows of a direct message tab in tab_record and reads them back as threads.
 * The thread list groups a tab's DM_EVENT rows by target_user_id, and one thread is read by tab id
 * and partner id. Saving inserts one row per new message inside a single write transaction, taking
 * the partner from the sender or the recipient depending on which of them is the account. Which
 * users already have stored JSON is answered from RawDataRepositoryImpl's DM_USER rows, and the
 * ids not found are returned to the caller.
 */
package com.fennoria.db_impl

import android.content.ContentValues
import android.content.Context
import com.fennoria.db_api.MessageDataStore
import com.fennoria.db_api.MessageRepository
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.AccountId
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import jp.quasatro.util.MyLogger
import twitter4j.DirectMessage

/**
 * The direct message rows of a DM tab: one DM_EVENT tab_record per message, with the conversation
 * partner's user id in target_user_id. The users' JSON is kept in the raw data store as DM_USER.
 */
class MessageRepositoryImpl(private val context: Context, private val logger: MyLogger) : MessageRepository, MessageDataStore {

    /**
     * The secondary constructor builds its logger from an empty string.
     */
    constructor(context: Context) : this(context, MyLogger(""))

    /**
     * This and getMessageThreadList(Long) wrap the id in TabId and return the same list.
     */
    override fun getMessageEventThreadList(tabId: Long): List<MessageThreadTabRecord> {
        return getMessageThreadList(TabId(tabId))
    }

    override fun getMessageThreadList(tabId: Long): List<MessageThreadTabRecord> {
        return getMessageThreadList(TabId(tabId))
    }

    /**
     * max(did) is the newest message and count(DISTINCT did) the number of messages; the threads
     * with the newest message come first.
     */
    override fun getMessageThreadList(tabId: TabId): List<MessageThreadTabRecord> {
        // start is the time base for the elapsed milliseconds logged after the query.
        val start = System.currentTimeMillis()
        val result = ArrayList<MessageThreadTabRecord>()
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT target_user_id, max(did), count(DISTINCT did) FROM tab_record WHERE tabid=? AND row_type=? GROUP BY target_user_id ORDER BY did DESC",
                arrayOf(tabId.toString(), RowType.DM_EVENT.rawValue.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    // Column 0 is target_user_id, read into dmUserId; for example, three messages
                    // with partner 42 whose newest did is 900 give dmUserId 42, did 900 and count
                    // 3.
                    result.add(MessageThreadTabRecord().apply {
                        dmUserId = c.getLong(0)
                        did = DataId(c.getLong(1))
                        count = c.getInt(2)
                    })
                }
            }
        }
        logger.ddWithElapsedTime("[$tabId] loaded ${result.size}records, elapsed[{elapsed}ms]", start)
        return result
    }

    override fun getMessageThread(tabId: Long, userId: Long, showFromBottom: Boolean): List<TabRecord> {
        return getMessageThread(TabId(tabId), userId, showFromBottom)
    }

    /**
     * Oldest first when showFromBottom, so new messages are at the bottom; newest first otherwise.
     */
    override fun getMessageThread(tabId: TabId, userId: Long, showFromBottom: Boolean): List<TabRecord> {
        logger.dd { "tabid[$tabId], userId[$userId], showFromBottom[$showFromBottom]" }
        val result = ArrayList<TabRecord>()
        // Rows are matched on tab and target_user_id only, with no row_type condition; the sort
        // direction is appended to the SQL text because ORDER BY directions cannot be bound as
        // arguments, and only ASC or DESC is ever added.
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT rid, row_type, did, updated_at FROM tab_record WHERE tabid=? AND target_user_id=? ORDER BY did " +
                        if (showFromBottom) "ASC" else "DESC",
                arrayOf(tabId.toString(), userId.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    result.add(TabRecord().apply {
                        rid = c.getLong(0)
                        rowType = RowType.fromInt(c.getInt(1))
                        did = DataId(c.getString(2))
                        updatedAt = c.getLong(3)
                    })
                }
            }
        }
        return result
    }

    /**
     * For example, {1, 2, 3} with user 2 stored gives {1, 3}.
     */
    override fun getNonExistDMUserIds(userIdSet: Set<Long>): Set<Long> {
        // The callback adds each did it is handed, so existIds holds the requested users whose
        // DM_USER JSON was found.
        val existIds = HashSet<Long>()
        RawDataRepositoryImpl(context, logger).loadRawJsonList(RowType.DM_USER, userIdSet.map { it.toString() }) { did, _ ->
            existIds.add(did.toLong())
        }
        // Both sides are sets, so duplicate ids collapse, and an empty input gives an empty
        // result.
        return userIdSet.filterTo(HashSet()) { it !in existIds }
    }

    override fun saveDMEventTabRecords(tabId: Long, result: List<DirectMessage>, accountId: AccountId): Int {
        return saveDMTabRecords(TabId(tabId), result, accountId)
    }

    /**
     * Messages already in the tab are skipped, so saving the same page again adds 0.
     */
    override fun saveDMTabRecords(tabId: TabId, messages: List<DirectMessage>, accountId: AccountId): Int {
        // All inserts share one transaction; when no writable database is returned the block never
        // runs and the method gives 0.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            var recordCount = 0
            val myUserId = accountId.valueAsLong
            for (dm in messages) {
                // The duplicate check is keyed on this tab, DM_EVENT and the message id as text.
                if (MyDatabaseUtil.hasTabRecord(db, tabId, RowType.DM_EVENT, dm.id.toString())) {
                    continue
                }
                // now is taken per message, so created_at and updated_at are equal within each new
                // row.
                val now = System.currentTimeMillis()
                // record_data stays null, so the row holds no message body; with account 10, a
                // message from 10 to 20 and a reply from 20 to 10 both get target_user_id 20 and
                // fall into one thread.
                val values = ContentValues().apply {
                    put("tabid", tabId.value)
                    put("row_type", RowType.DM_EVENT.rawValue)
                    put("did", dm.id)
                    putNull("record_data")
                    put("created_at", now)
                    put("updated_at", now)
                    // the conversation partner
                    put("target_user_id", if (dm.senderId == myUserId) dm.recipientId else dm.senderId)
                }
                db.insert("tab_record", null, values)
                // The count leaves out the messages skipped as already present.
                recordCount++
            }
            recordCount
        } ?: 0
    }
}
