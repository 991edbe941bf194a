/*
 * Deletes one batch of raw_data rows, pairing each did with the row type at the same index, and
 * adds the total rows removed to the caller's SplitTimeLogger.
 */
package com.fennoria.db_impl.sqlite;

import ab.u_2;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.quasatro.util.SplitTimeLogger;

import mb.a_2;

import nb.l_2;

final class DoDeleteDidTransactionBlock extends l_2<u_2> implements a_2<u_2> {
    final ArrayList<Long> $dids;
    final ArrayList<Integer> $rowTypes;
    final SQLiteDatabase $db;
    final SplitTimeLogger $stl;
    final SQLiteRawDataStore this$0;

    public DoDeleteDidTransactionBlock(final SQLiteDatabase db, final SQLiteRawDataStore store, final ArrayList<Long> dids, final ArrayList<Integer> rowTypes, final SplitTimeLogger stl) {
        super(0);
        this.$db = db;
        this.this$0 = store;
        this.$dids = dids;
        this.$rowTypes = rowTypes;
        this.$stl = stl;
    }

    @Override
    public u_2 invoke() {
        SQLiteDatabase database = this.$db;
        // Each row is matched by row_type and did, and only while it is still older than a week.
        long limit = System.currentTimeMillis() - 604800000L;
        int n = 0;
        for (int i = 0; i < this.$dids.size(); i++) {
            // Both lists are read by the same index, so rowTypes must be at least as long as dids.
            // Each delete removes at most one row, because (row_type, did) is the table's primary
            // key.
            n += database.delete("raw_data", "row_type=? AND did=? AND updated_at<?",
                    new String[]{"" + this.$rowTypes.get(i), "" + this.$dids.get(i), "" + limit});
        }
        // n is the sum over the whole batch, so a batch of 50 candidates that were all refreshed
        // since the scan logs deleted[0].
        this.$stl.add("deleted[" + n + "]");
        return u_2.a;
    }
}
