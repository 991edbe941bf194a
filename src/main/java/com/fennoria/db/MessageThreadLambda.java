/*
 * Loads every tab_record row for one tab and one conversation partner (target_user_id) into a list
 * the caller supplies. Each row becomes a TabRecord with its rid, row type, did and update time.
 * Unlike the thread-list query, this one does not filter on row_type, so all of that partner's row
 * types come back. The did sort direction is chosen per call by showNewMessageFromBottom.
 */
package com.fennoria.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.RowType;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public final class MessageThreadLambda extends Lambda implements Function0<Unit> {
    public final SQLiteDatabase db;
    public final boolean showNewMessageFromBottom;
    public final long tabId;
    public final long userId;
    public final ArrayList result;

    public MessageThreadLambda(SQLiteDatabase db, boolean showNewMessageFromBottom, long tabId, long userId, ArrayList result) {
        super(0);
        this.db = db;
        this.showNewMessageFromBottom = showNewMessageFromBottom;
        this.tabId = tabId;
        this.userId = userId;
        this.result = result;
    }

    @Override
    public Unit invoke() {
        invoke_2();
        return Unit.INSTANCE;
    }

    public final void invoke_2() {
        Cursor c;
        // When showNewMessageFromBottom is true, ASC puts the oldest did first and the newest at
        // the end of the list. Only the direction keyword is concatenated into the SQL. The ids go
        // in as bind arguments.
        String query = "SELECT rid, row_type, did, updated_at FROM tab_record" + " WHERE tabid =?" + " AND target_user_id=?" + " ORDER BY did " + (showNewMessageFromBottom ? "ASC" : "DESC");

        String[] queryArgs = new String[]{String.valueOf(tabId), String.valueOf(userId)};

        c = db.rawQuery(query, queryArgs);
        c.moveToFirst();
        int size = c.getCount();
        MyLog.dd("[" + tabId + "] count=" + size);
        result.ensureCapacity(size);

        for (int i = 0; i < size; ++i) {
            TabRecord tabRecord = new TabRecord();
            tabRecord.rid = c.getLong(0);
            // The stored integer is mapped back to a RowType, so the column must hold values that
            // fromInt accepts.
            tabRecord.rowType = RowType.Companion.fromInt(c.getInt(1));
            tabRecord.did = c.getLong(2);
            tabRecord.updatedAt = c.getLong(3);
            result.add((Object) tabRecord);
            c.moveToNext();
        }
        c.close();
    }
}
