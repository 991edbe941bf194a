/*
 * Deletes the user_info row for one user id when invoked, reporting success by setting e on the
 * holder the caller passes in.
 */
package com.fennoria.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import i.f.a.a_2;
import i.f.b.h;
import i.f.b.n_2;
import i.o_2;

import jp.quasatro.util.MyLog;

public final class DeleteUserInfoLambda extends h implements a_2 {
    public final SQLiteDatabase $db;
    public final n_2 $result;
    public final long $userId;

    public DeleteUserInfoLambda(long userId, SQLiteDatabase db, n_2 result) {
        super(0);
        this.$userId = userId;
        this.$db = db;
        this.$result = result;
    }

    @Override
    public Object invoke() {
        invoke_2();
        return o_2.a;
    }

    public final void invoke_2() {
        try {
            MyLog.d("DELETE [" + this.$userId + "]");
            this.$db.execSQL("DELETE FROM user_info WHERE user_id=?", new Object[]{Long.valueOf(this.$userId)});
            // Reached only when execSQL did not throw, so a failed delete leaves the flag as the
            // caller set it.
            this.$result.e = true;
        } catch (SQLException e) {
            MyLog.e(e);
        }
    }
}
