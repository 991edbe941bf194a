/*
 * Writes a list of users to the database in one transaction after a 300 ms delay, and gives every
 * user the same timestamp. The Stats access counter is raised before the database is opened. The
 * closed counter is raised on both paths, including when no writable database is returned.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;

import java.util.List;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

import twitter4a.az;

public class SaveFriendsToDatabaseTask extends g<Void, Void, Void> {
    private final Context mContext;
    private final List<az> mUsers;

    public SaveFriendsToDatabaseTask(Context context, List<az> users) {
        mContext = context;
        mUsers = users;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SystemClock.sleep(300L); // とりあえず300msec後から開始
        saveUserInfo();
        return null;
    }

    private void saveUserInfo() {
        long start = System.currentTimeMillis();

        Stats.sDBAccessingCount += 1;
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db != null) {
            SQLiteUtil.beginTransactionNonExclusive(db);
            int count = 0;
            // If any addUserInfoForUpdate call throws, setTransactionSuccessful is skipped and
            // endTransaction in finally rolls back every row.
            try {
                long now = System.currentTimeMillis();
                for (az user : mUsers) {
                    MyDatabaseUtil.addUserInfoForUpdate(db, user, now);
                    count++;
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                Stats.incClosedDBAccessCount();
            }
            // count equals the size of mUsers when the loop finishes.
            h.a("SaveFriendsToDatabaseTask.saveUserInfo: saved, inserted=[" + count + "records] elapsed[{elapsed}ms]", start);
        } else {
            Stats.incClosedDBAccessCount();
        }
    }
}
