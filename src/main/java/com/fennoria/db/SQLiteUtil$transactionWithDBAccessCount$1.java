package com.fennoria.db;

import android.database.sqlite.SQLiteDatabase;

import i.f.a.a_2;
import i.f.b.h;

/**
 * Lets Stats count the database access around the transaction; invoke returns the block's result.
 */
public final class SQLiteUtil$transactionWithDBAccessCount$1 extends h implements a_2 {
    public final a_2 $block;
    public final SQLiteDatabase $db;

    public SQLiteUtil$transactionWithDBAccessCount$1(SQLiteDatabase db, a_2 block) {
        super(0);
        this.$db = db;
        this.$block = block;
    }

    @Override
    public final Object invoke() {
        return SQLiteUtil.INSTANCE.transaction(this.$db, this.$block);
    }
}
