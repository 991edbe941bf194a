/*
 * Writes each RawDumpInfo as a raw_data row, keeping the row type and timestamps it carries. It
 * adds the JSON character count and a row count to holders owned by
 * SQLiteRawDataStore.saveRawData.
 */
package com.fennoria.db_impl.sqlite;

import ab.u_2;

import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db_api.RawDumpInfo;

import java.util.ArrayList;

import nb.l_2;
import nb.r_2;
import nb.s_2;

final class SaveRawDataBlock extends l_2 implements mb.l_2 {
    final ArrayList<RawDumpInfo> $dumpInfoList;
    final r_2 $inserted;
    final s_2 $totalLength;
    final SQLiteRawDataStore this$0;

    public SaveRawDataBlock(final ArrayList<RawDumpInfo> dumpInfoList, final SQLiteRawDataStore store, final s_2 totalLength, final r_2 inserted) {
        super(1);
        this.$dumpInfoList = dumpInfoList;
        this.this$0 = store;
        this.$totalLength = totalLength;
        this.$inserted = inserted;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return u_2.a;
    }

    public final void invoke(SQLiteDatabase it) {
        for (RawDumpInfo rawDumpInfo : this.$dumpInfoList) {
            int rowType = rawDumpInfo.component1();
            long did = rawDumpInfo.component2();
            String json = rawDumpInfo.component3();
            long createdAt = rawDumpInfo.component4();
            long updatedAt = rawDumpInfo.component5();
            this.this$0.logger.d("REPLACE raw json [" + rowType + "] [" + did + "]");
            // Unlike setRawJson, created_at and updated_at come from the dump entry. Rows
            // therefore keep the timestamps they arrived with, and the seven-day pruning later
            // compares against those.
            it.execSQL("INSERT OR REPLACE INTO raw_data(row_type, did, json, created_at, updated_at) VALUES(?, ?, ?, ?, ?)", new Object[]{Integer.valueOf(rowType), Long.valueOf(did), json, Long.valueOf(createdAt), Long.valueOf(updatedAt)});
            this.$totalLength.a += (long) json.length();
            this.$inserted.a++;
        }
    }
}
