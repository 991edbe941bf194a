/*
 * Reads and writes DM rows in the tab_record table, always across a pair of tab ids.
 * getMessageThread lists the records of one conversation, filtered by the other user's id.
 * getMessageThreadList groups records by target user into one summary per conversation.
 * saveDMTabRecords inserts rows for new f values inside a single transaction. Each method
 * increments Stats.sDBAccessingCount and calls Stats.incClosedDBAccessCount in a finally block.
 */
package com.fennoria.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.a.h;

import twitter4a.f;

public class MessageDBUtil {
    public static List<TabRecord> getMessageThread(Context context, long tabId1, long tabId2, long targetUserId, boolean ascending) {
        h.a("MyDatabaseUtil.getMessageThread");
        SQLiteDatabase db = MyDatabaseUtil.DatabaseHelper.getInstance(context).getReadableDatabase();
        ArrayList<TabRecord> itemList = new ArrayList<>();
        try {
            Stats.sDBAccessingCount++;
            // Only the sort direction is concatenated into the SQL; the tab ids and user id are
            // bound as arguments.
            String rawClause = "SELECT rid, row_type, did, updated_at FROM tab_record WHERE tabid IN (?,?) AND target_user_id=? ORDER BY did " + (ascending ? "ASC" : "DESC");
            Cursor c = db.rawQuery(rawClause, new String[]{String.valueOf(tabId1), String.valueOf(tabId2), String.valueOf(targetUserId)});
            // The cursor moves to the first row before the loop and to the next row after each
            // one, so the loop runs exactly getCount() times; with zero rows it returns an empty
            // list.
            c.moveToFirst();
            int length = c.getCount();
            h.a("MyDatabaseUtil.getMessageThread: [" + tabId1 + "," + tabId2 + "] count=" + length);
            itemList.ensureCapacity(length);
            for (int i = 0; i < length; ++i) {
                TabRecord item = new TabRecord();
                // Column indexes follow the SELECT order: rid, row_type, did, updated_at.
                item.rid = c.getLong(0);
                item.rowType = c.getInt(1);
                item.did = c.getLong(2);
                item.updatedAt = c.getLong(3);
                itemList.add(item);
                c.moveToNext();
            }
            c.close();
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return itemList;
    }

    public static List<MessageThreadItem> getMessageThreadList(Context context, long tabId1, long tabId2) {
        h.a("MyDatabaseUtil.getMessageThreadList");
        SQLiteDatabase db = MyDatabaseUtil.DatabaseHelper.getInstance(context).getReadableDatabase();
        ArrayList<MessageThreadItem> itemList = new ArrayList<>();
        try {
            Stats.sDBAccessingCount++;
            long startTime = System.currentTimeMillis();
            // Groups rows by target_user_id, taking each group's largest did and its number of
            // distinct dids; for example, rows with dids 7, 9 and 9 give did 9 and count 2.
            String rawClause = "SELECT target_user_id, max(did), count(DISTINCT did) FROM tab_record WHERE tabid IN (?,?) GROUP BY target_user_id ORDER BY did DESC";
            Cursor c = db.rawQuery(rawClause, new String[]{String.valueOf(tabId1), String.valueOf(tabId2)});
            c.moveToFirst();
            int length = c.getCount();
            h.a("MyDatabaseUtil.getMessageThreadList: [" + tabId1 + "," + tabId2 + "] count=" + length);
            itemList.ensureCapacity(length);
            for (int i = 0; i < length; ++i) {
                MessageThreadItem item = new MessageThreadItem();
                item.dmUserId = c.getLong(0);
                item.did = c.getLong(1);
                item.count = c.getInt(2);
                itemList.add(item);
                c.moveToNext();
            }
            c.close();
            h.a("getMessageThreadList: loaded " + length + "records, elapsed[{elapsed}ms]", startTime);
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return itemList;
    }

    static public int saveDMTabRecords(SQLiteDatabase db, long tabId, List<f> dmList, boolean sent_dm) {
        int savedCount = 0;
        Stats.sDBAccessingCount++;

        try {
            // All inserts share one transaction: endTransaction in the finally block commits only
            // if setTransactionSuccessful was reached, and otherwise rolls back every insert made
            // by this call.
            SQLiteUtil.beginTransactionNonExclusive(db);
            for (f dm : dmList) {
                // 1 = DM の row_type
                if (!MyDatabaseUtil.hasTabRecord(db, tabId, 1, dm.getId())) {
                    MyDatabaseUtil.addTabRecord(db, tabId, 1, dm.getId(), sent_dm ? dm.getSenderId() : dm.getRecipientId(), null);
                    savedCount++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }

        return savedCount;
    }
}
