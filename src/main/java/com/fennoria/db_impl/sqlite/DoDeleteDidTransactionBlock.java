package com.fennoria.db_impl.sqlite;

import ab.u_2;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.quasatro.util.SplitTimeLogger;

import mb.a_2;

import nb.l_2;

/**
 * Deletes one batch of dids, run inside a transaction by doDeleteDidTransaction.
 */
final class DoDeleteDidTransactionBlock extends l_2<u_2> implements a_2<u_2> {
    final ArrayList<Long> $dids;
    final SQLiteDatabase $db;
    final SplitTimeLogger $stl;
    final SQLiteRawDataStore this$0;

    public DoDeleteDidTransactionBlock(final SQLiteDatabase db, final SQLiteRawDataStore store, final ArrayList<Long> dids, final SplitTimeLogger stl) {
        super(0);
        this.$db = db;
        this.this$0 = store;
        this.$dids = dids;
        this.$stl = stl;
    }

    @Override
    public u_2 invoke() {
        SQLiteDatabase database = this.$db;
        String text = this.this$0.getCommaSeparatedString(this.$dids);
        // The match is on did alone, so rows of every row_type that share one of these dids are
        // removed.
        int n = database.delete("raw_data", "did IN (" + text + ')', null);
        this.$stl.add("deleted[" + n + "]");
        return u_2.a;
    }
}
