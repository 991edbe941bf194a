/*
 * Saves a page of loaded statuses in two steps on a background thread. The first step links each
 * status id to the tab's record and stores the raw data; the second, after a further pause, stores
 * the users of those statuses. doInBackground passes 300 ms before the first step and 200 ms
 * between the two. Each step opens its own writable database and transaction. When a database is
 * returned, each step pairs a raise of the Stats access counter with a raise of the closed
 * counter. The raw data is written only after the tab transaction has ended.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.StatusDumpInfo;
import com.fennoria.domain.Stats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

import twitter4a.ah;
import twitter4a.az;

public class SaveStatusToDatabaseTask extends g<Void, Void, Void> {
    private final Context mContext;
    private final ArrayList<StatusDumpInfo> mDumpInfoList;
    private final List<ah> mResult;
    private final String mTabKey;
    private final long mAccountId;

    public SaveStatusToDatabaseTask(Context context, ArrayList<StatusDumpInfo> dumpInfoList, List<ah> result, String tabKey, long accountId) {
        mContext = context;
        mDumpInfoList = dumpInfoList;
        mResult = result;
        mTabKey = tabKey;
        mAccountId = accountId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        execute(300L, 200L);
        return null;
    }

    /**
     * Both delays are parameters; the user step runs only after the status step has returned.
     */
    protected void execute(long sleepTimeMsecFront, long sleepTimeMsecBehind) {
        SystemClock.sleep(sleepTimeMsecFront);
        saveStatusDumpInfo();

        // 少し後からユーザ情報を保存する
        SystemClock.sleep(sleepTimeMsecBehind);
        saveUserInfo();
    }

    private void saveStatusDumpInfo() {
        final long start = System.currentTimeMillis();
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db != null) {
            Stats.sDBAccessingCount += 1;

            // タブに結びついたデータを保存
            long tabId = MyDatabaseUtil.getTabIdOrCreate(db, mAccountId, mTabKey);
            // A tab id of -1 is treated as invalid: the step stops before any transaction begins,
            // and the raw data is not saved either.
            if (tabId == -1L) {
                h.c("saveStatusDumpInfo: invalid tabid, accountId[" + mAccountId + "], tabKey[" + mTabKey + "]");
                Stats.incClosedDBAccessCount();
                return;
            }

            try {
                SQLiteUtil.beginTransactionNonExclusive(db);
                for (StatusDumpInfo dumpInfo : mDumpInfoList) {
                    // Checking first means that loading the same statuses again inserts no new
                    // rows for this tab.
                    if (!MyDatabaseUtil.hasTabRecord(db, tabId, 0, dumpInfo.id)) {
                        h.a("MyDatabaseUtil.hasTabRecord: insert new record: tabid[" + tabId + "], status[" + dumpInfo.id + "]");

                        // まだツイートが存在しないので新規登録する
                        MyDatabaseUtil.addTabRecord(db, tabId, 0, dumpInfo.id, -1L, null);
                    } else {
                        h.a("MyDatabaseUtil.hasTabRecord: already inserted: tabid[" + tabId + "], status[" + dumpInfo.id + "]");
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                // Errors from ending the transaction are caught here, so the closed counter still
                // rises and the raw data save still runs.
                try {
                    db.endTransaction();
                } catch (SQLiteDiskIOException e) {
                    h.b(e);
                } catch (SQLiteException e) {
                    h.b(e);
                }
                Stats.incClosedDBAccessCount();
            }

            // 生データをDBに保存する
            RawDataUtil.saveRawData(mContext, mDumpInfoList);

            h.a("TwitterLoadTask.saveToDatabase: saveStatusDumpInfo: saved [" + mTabKey + "] tabid=[" + tabId + "] elapsed[{elapsed}ms]", start);
        }
    }

    private void saveUserInfo() {
        long start = System.currentTimeMillis();

        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        if (db != null) {
            Stats.sDBAccessingCount += 1;

            SQLiteUtil.beginTransactionNonExclusive(db);
            int count = 0;
            try {
                // users keeps the order in which users are first seen, and userIdHash drops
                // repeats; for a retweet, the original author comes before the retweeter. Example:
                // statuses [retweet by A of B, tweet by B] give [B, A].
                ArrayList<az> users = new ArrayList<>();
                HashSet<Long> userIdHash = new HashSet<>();
                for (ah status : mResult) {
                    if (status.isRetweet()) {
                        // RT は、先にRT元ツイートのユーザを登録する
                        az user = status.getRetweetedStatus().getUser();
                        if (user != null && !userIdHash.contains(user.getId())) {
                            userIdHash.add(user.getId());
                            users.add(user);
                        }
                    }

                    az user = status.getUser();
                    if (user != null && !userIdHash.contains(user.getId())) {
                        userIdHash.add(user.getId());
                        users.add(user);
                    }
                }
                // One timestamp, taken after deduplication, is shared by all users.
                long currentTimeMillis = System.currentTimeMillis();
                for (az user : users) {
                    MyDatabaseUtil.addUserInfoForUpdate(db, user, currentTimeMillis);
                    count++;
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                Stats.incClosedDBAccessCount();
            }
            h.a("TwitterLoadTask.saveToDatabase: saveUserInfo: saved [" + mTabKey + "] inserted=[" + count + "records] elapsed[{elapsed}ms]", start);
        }
    }


}
