/*
 * Adapts a one-argument database task into a no-argument block by binding the database up front,
 * so invoke returns the task's result for that database.
 */
package com.fennoria.db_impl.sqlite;

import android.database.sqlite.SQLiteDatabase;

import mb.a_2;

import nb.l_2;

final class TransactionBlock<T> extends l_2<T> implements a_2<T> {
    final mb.l_2<? super SQLiteDatabase, ? extends T> $task;
    final SQLiteDatabase $db;

    public TransactionBlock(final mb.l_2<? super SQLiteDatabase, ? extends T> task, final SQLiteDatabase db) {
        super(0);
        this.$task = task;
        this.$db = db;
    }

    @Override
    public T invoke() {
        return this.$task.invoke(this.$db);
    }
}
