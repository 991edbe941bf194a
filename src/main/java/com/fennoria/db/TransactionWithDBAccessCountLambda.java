/*
 * Defers SQLiteUtil.transaction on the stored database and block until invoked, so Stats can wrap
 * the access; invoke returns the block's result.
 */
package com.fennoria.db;

import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TransactionWithDBAccessCountLambda extends Lambda implements Function0 {
    public final Function0 block;
    public final SQLiteDatabase db;

    public TransactionWithDBAccessCountLambda(SQLiteDatabase db, Function0 block) {
        super(0);
        this.db = db;
        this.block = block;
    }

    @Override
    public final Object invoke() {
        return SQLiteUtil.INSTANCE.transaction(this.db, this.block);
    }
}
