/*
 * Stores each StatusDumpInfo as a STATUS row through setRawJson. It adds the JSON length and a
 * count of one per row to holders read by SQLiteRawDataStore.saveStatuses.
 */
package com.fennoria.db_impl.sqlite;

import ab.u_2;

import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db_api.StatusDumpInfo;
import com.fennoria.domain.RowType;

import java.util.ArrayList;

import nb.l_2;
import nb.r_2;
import nb.s_2;

final class SaveStatusesBlock extends l_2 implements mb.l_2 {
    final ArrayList<StatusDumpInfo> $dumpInfoList;
    final r_2 $inserted;
    final s_2 $totalLength;
    final SQLiteRawDataStore this$0;

    public SaveStatusesBlock(final ArrayList<StatusDumpInfo> dumpInfoList, final SQLiteRawDataStore store, final s_2 totalLength, final r_2 inserted) {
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
        for (StatusDumpInfo statusDumpInfo : this.$dumpInfoList) {
            long did = statusDumpInfo.component1();
            String json = statusDumpInfo.component2();
            // setRawJson stamps both timestamps with the current time, so a saved status starts a
            // fresh seven-day window before it can be pruned.
            this.this$0.setRawJson(it, RowType.STATUS, did, json);
            this.$totalLength.a += (long) json.length();
            this.$inserted.a++;
        }
    }
}
