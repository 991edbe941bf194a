/*
 * After a 3-second pause, removes cached user_info rows that were last updated before
 * mLimitUpdatedAt and have last_mentioned_at equal to 0. The fragment is held through a weak
 * reference, so the task ends before touching the database if the fragment is gone or has no
 * activity. sRunning is shared by all instances, set just before the database work and cleared in
 * onPostExecute.
 */
package com.fennoria.ui.fragments.task;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.app.i;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import java.lang.ref.WeakReference;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

public class DeleteOldUserInfoTask extends g<Void, Void, Void> {
    final long mLimitUpdatedAt;
    static public boolean sRunning = false;
    private WeakReference<TimelineFragment> mFragmentRef;

    public DeleteOldUserInfoTask(TimelineFragment fragment, long limitUpdatedAt) {
        mFragmentRef = new WeakReference<>(fragment);
        mLimitUpdatedAt = limitUpdatedAt;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // 少し待ってから実行する
        SystemClock.sleep(3000);

        // The weak reference may have been cleared during the 3-second pause.
        if (mFragmentRef.get() == null) {
            return null;
        }
        i activity = mFragmentRef.get().getActivity();
        if (activity == null) {
            h.a("DeleteOldUserInfoTask: abort");
            return null;
        }
        sRunning = true;

        h.a("DeleteOldUserInfoTask: start");
        long startTime = System.currentTimeMillis();

        // 以下DB関連の処理
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(activity);
        if (db == null) {
            return null;
        }
        // Incremented only after a database was obtained, matching the single
        // incClosedDBAccessCount in the finally.
        Stats.sDBAccessingCount++;
        try {
            {
                // With a limit of 5000, a row with updated_at 4999 and last_mentioned_at 0 is
                // deleted, while a row at 5000 or with a non-zero last_mentioned_at is kept.
                int count = db.delete("user_info",
                        "updated_at < ? AND last_mentioned_at=0",
                        new String[]{"" + mLimitUpdatedAt});
                h.a(" DeleteOldUserInfoTask: user_info deleted [" + count + "] [{elapsed}ms]", startTime);
            }

            h.a("DeleteOldUserInfoTask: end [{elapsed}ms]", startTime);
        } finally {
            Stats.incClosedDBAccessCount();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        sRunning = false;
    }
}
