/*
 * Builds one summary row per direct-message partner in a tab. A grouped SQLite query over
 * tab_record rows of type DM_EVENT returns the partner's user id, the largest did and the number
 * of distinct dids. Each row becomes a MessageThreadTabRecord appended to a list the caller
 * supplies and reads after invoke returns. The cursor is opened and closed within a single
 * invoke_2 call.
 */
package com.fennoria.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db_api.model.MessageThreadTabRecord;
import com.fennoria.domain.RowType;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public final class MessageEventThreadListLambda extends Lambda implements Function0<Unit> {
    public final SQLiteDatabase db;
    public final long tabId;
    public final ArrayList result;

    public MessageEventThreadListLambda(SQLiteDatabase db, long tabId, ArrayList result) {
        super(0);
        this.db = db;
        this.tabId = tabId;
        this.result = result;
    }

    @Override
    public Unit invoke() {
        invoke_2();
        return Unit.INSTANCE;
    }

    public final void invoke_2() {
        Cursor c;
        long start = System.currentTimeMillis();
        // Grouping by target_user_id gives one row per partner. Because max(did) is in the select
        // list, SQLite takes the bare did in ORDER BY from the row that holds that maximum, so
        // partners come back newest thread first.
        c = db.rawQuery("SELECT target_user_id, max(did), count(DISTINCT did) FROM tab_record WHERE tabid=? AND row_type=? GROUP BY target_user_id ORDER BY did DESC",
                new String[]{String.valueOf(tabId), String.valueOf(RowType.DM_EVENT.getRawValue())});
        c.moveToFirst();
        int size = c.getCount();
        MyLog.dd("[" + tabId + "] count=" + size);
        // The row count is known before the loop, so the list is sized once instead of growing
        // while rows are added.
        result.ensureCapacity(size);

        for (int i = 0; i < size; ++i) {
            com.fennoria.db_api.model.MessageThreadTabRecord tabRecord = new com.fennoria.db_api.model.MessageThreadTabRecord();
            // Columns are read by position and must stay in the same order as the SELECT list.
            tabRecord.dmUserId = c.getLong(0);
            tabRecord.did = c.getLong(1);
            tabRecord.count = c.getInt(2);
            result.add((Object) tabRecord);
            c.moveToNext();
        }
        c.close();
        MyLog.ddWithElapsedTime("loaded " + size + "records, elapsed[{elapsed}ms]", start);
    }
}
