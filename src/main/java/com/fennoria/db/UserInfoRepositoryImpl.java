/*
 * Keeps Twitter user records in the SQLite table user_info and prunes old ones, implementing
 * UserInfoRepository. Reads and counts run through MyDatabaseUtil's readable-database helper.
 * Writes go either through its transaction helper or through a writable database opened with
 * retry, and single-row work is passed to UserInfoDBUtil. Pruning and the count of prunable rows
 * both use getUpdatedAtLimit, so they share one cutoff and one filter: the row must be older than
 * the cutoff and never mentioned (last_mentioned_at=0). saveUserInfoInStatuses collects distinct
 * users and passes them to saveUsers, while saveMentionUserInfo updates known mentioned users and
 * inserts new ones.
 */
package com.fennoria.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fennoria.db_api.DBCache;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.db_api.model.UserInfo;
import com.fennoria.domain.Stats;

import i.f.a.a_2;
import i.f.a.b_2;
import i.f.b.g_2;
import i.j.s;
import i.o_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.util.MyLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public final class UserInfoRepositoryImpl implements UserInfoRepository {
    /**
     * No database handle is kept; each method opens what it needs from this context.
     */
    public final Context context;

    public UserInfoRepositoryImpl(Context context) {
        g_2.b(context, "context");
        this.context = context;
    }

    // updated_at of the record at position saveCount (newest first), or 0 if there are fewer records
    private final long getUpdatedAtLimit(SQLiteDatabase database, long saveCount) {
        // The offset is saveCount, so with saveCount 3 and updated_at values 50, 40, 30, 20, 10
        // this returns 20, and the callers' strict "< 20" then matches only the row at 10.
        return SQLiteUtil.INSTANCE.getLongVal(database, "SELECT updated_at FROM user_info ORDER BY updated_at DESC LIMIT 1 OFFSET ?", new String[]{"" + saveCount}, 0L);
    }

    @Override
    public void deleteOldUserInfo(final long saveCount) {
        MyLog.dd("start");
        final long currentTimeMillis = System.currentTimeMillis();
        final SQLiteDatabase writableDatabaseWithRetry = MyDatabaseUtil.INSTANCE.getWritableDatabaseWithRetry(this.context);
        // If no writable database can be obtained, nothing is deleted and neither log line is
        // written.
        if (writableDatabaseWithRetry != null) {
            Stats.INSTANCE.useDBAccessNoSuspend(new a_2() {
                @Override
                public Object invoke() {
                    deleteRecords();
                    return o_2.a;
                }

                public final void deleteRecords() {
                    long updatedAtLimit = UserInfoRepositoryImpl.this.getUpdatedAtLimit(writableDatabaseWithRetry, saveCount);
                    // Mentioned users survive whatever their age, and a row whose updated_at
                    // equals the cutoff survives because the comparison is strict.
                    int delete = writableDatabaseWithRetry.delete("user_info", "updated_at < ? AND last_mentioned_at=0", new String[]{"" + updatedAtLimit});
                    // Both elapsed times are measured from the moment captured before the database
                    // was opened.
                    MyLog.ddWithElapsedTime(" user_info deleted [" + delete + "] [{elapsed}ms]", currentTimeMillis);
                    MyLog.ddWithElapsedTime("end [{elapsed}ms]", currentTimeMillis);
                }
            });
        }
    }

    @Override
    public boolean deleteUserInfo(long userId) {
        return UserInfoDBUtil.INSTANCE.deleteUserInfo$db_release(this.context, userId);
    }

    @Override
    public int getNotDeletedUserInfoCount(final long saveCount) {
        return ((Number) MyDatabaseUtil.INSTANCE.executeWithReadableDatabase(this.context, (b_2) new b_2<SQLiteDatabase, Integer>() {
            @Override
            public final Integer invoke(SQLiteDatabase db) {
                int count;
                g_2.b(db, "db");
                long currentTimeMillis = System.currentTimeMillis();
                try {
                    long updatedAtLimit = UserInfoRepositoryImpl.this.getUpdatedAtLimit(db, saveCount);
                    // This WHERE clause matches the delete in deleteOldUserInfo, so with no writes
                    // in between the count equals the rows that method would remove.
                    count = SQLiteUtil.INSTANCE.getIntVal(db, "SELECT count(user_id) FROM user_info WHERE updated_at < ? AND last_mentioned_at=0", new String[]{"" + updatedAtLimit}, 0);
                    MyLog.ddWithElapsedTime("checked not deleted user_info records[" + count + "][" + updatedAtLimit + "] elapsed[{elapsed}ms]", currentTimeMillis);
                } catch (SQLiteException e) {
                    String message = e.getMessage();
                    // Only the missing-table error is recovered here; a null message or any other
                    // SQLite error is rethrown to the caller.
                    if (message == null || !s.a((CharSequence) message, (CharSequence) "no such table: user_info", false, 2, (Object) null)) {
                        throw e;
                    }
                    MyLog.i("force re-create 'user_info' table");
                    // The table is recreated on a separate writable database; if that cannot be
                    // opened, the table stays missing but the method still reports 0.
                    SQLiteDatabase writableDatabaseWithRetry = MyDatabaseUtil.INSTANCE.getWritableDatabaseWithRetry(UserInfoRepositoryImpl.this.context);
                    if (writableDatabaseWithRetry != null) {
                        MyDatabaseUtil.DatabaseHelper.Companion.createUserInfo(writableDatabaseWithRetry);
                    }
                    count = 0;
                }
                return Integer.valueOf(count);
            }
        })).intValue();
    }

    @Override
    public int getUserInfoCount() {
        return ((Number) MyDatabaseUtil.INSTANCE.executeWithReadableDatabase(this.context, new b_2<SQLiteDatabase, Integer>() {
            @Override
            public final Integer invoke(SQLiteDatabase db) {
                g_2.b(db, "db");
                return Integer.valueOf(SQLiteUtil.INSTANCE.getIntVal(db, "SELECT count(user_id) FROM user_info", null, 0));
            }
        })).intValue();
    }

    @Override
    public ArrayList<UserInfo> getUserInfoList(String query, int limit) {
        return UserInfoDBUtil.INSTANCE.getUserInfoList$db_release(this.context, query, limit);
    }

    @Override
    public void saveMentionUserInfo(final UserMentionEntity[] mentions, final Twitter twitter) {
        g_2.b(mentions, "mentions");
        final long currentTimeMillis = System.currentTimeMillis();
        MyLog.d("saveMentionUserInfo: start [" + mentions.length + ']');
        // The counters sit in holder objects whose field e the anonymous block can increment,
        // since a captured local int could not be changed.
        final i.f.b.o_2 inserted = new i.f.b.o_2();
        inserted.e = 0;
        final i.f.b.o_2 updated = new i.f.b.o_2();
        updated.e = 0;
        if (MyDatabaseUtil.INSTANCE.transactionWithDBAccessCount(this.context, new b_2<SQLiteDatabase, o_2>() {
            @Override
            public final o_2 invoke(SQLiteDatabase db) {
                g_2.b(db, "db");
                // One timestamp is shared by every row written in this batch.
                long currentTimeMillis = System.currentTimeMillis();
                for (UserMentionEntity userMentionEntity : mentions) {
                    long id = userMentionEntity.getId();
                    // An existing row only gets its screen name and timestamp refreshed, with no
                    // lookup of the full user.
                    if (SQLiteUtil.INSTANCE.getIntVal(db, "SELECT count(user_id) FROM user_info WHERE user_id=?", new String[]{"" + id}, 0) >= 1) {
                        MyLog.d(" saveMentionUserInfo: updated  [" + userMentionEntity.getName() + "][" + userMentionEntity.getScreenName() + ']');
                        UserInfoDBUtil userInfoDBUtil = UserInfoDBUtil.INSTANCE;
                        String screenName = userMentionEntity.getScreenName();
                        g_2.a((Object) screenName, "entity.screenName");
                        userInfoDBUtil.updateUserInfo$db_release(db, id, screenName, currentTimeMillis);
                        updated.e++;
                    } else {
                        // Lookup order for a new user is the id cache, then the screen-name cache,
                        // then a Twitter API call, so the network is only reached on two cache
                        // misses and that call runs inside the database block.
                        User user = DBCache.sUserCacheByUserId.get(id);
                        if (user == null) {
                            user = DBCache.sUserCacheByScreenName.get(userMentionEntity.getScreenName());
                        }
                        if (user != null) {
                            MyLog.d("  saveMentionUserInfo: hit app cache[" + user.getName() + ']');
                        } else {
                            String screenName = userMentionEntity.getScreenName();
                            g_2.a((Object) screenName, "entity.screenName");
                            user = UserInfoDBUtil.INSTANCE.getUserInfoFromTwitter$db_release(twitter, id, screenName);
                            MyLog.d("  saveMentionUserInfo: get from api[" + userMentionEntity.getName() + ']');
                        }
                        if (user != null) {
                            // The same batch timestamp fills all three time arguments of the new
                            // row.
                            UserInfoDBUtil.INSTANCE.addUserInfo$db_release(db, user, currentTimeMillis, currentTimeMillis, currentTimeMillis);
                            MyLog.d(" saveMentionUserInfo: inserted [" + user.getName() + "][" + user.getScreenName() + ']');
                            inserted.e++;
                        } else {
                            // A user who cannot be resolved is skipped with a warning and counted
                            // in neither total.
                            MyLog.w(" saveMentionUserInfo: ユーザー情報不明のため挿入不可[" + userMentionEntity.getName() + "][" + userMentionEntity.getScreenName() + ']');
                        }
                    }
                }
                return o_2.a;
            }
        }) != null) {
            // When the transaction helper returns null, the summary is not logged.
            MyLog.dWithElapsedTime("TwitterLoadTask.saveToDatabase: saveMentionUserInfo: saved, updated=[" + updated.e + "users] inserted=[" + inserted.e + "users] elapsed[{elapsed}ms]", currentTimeMillis);
        }
    }

    @Override
    public int saveUserInfoInStatuses(List<? extends Status> statuses) {
        g_2.b(statuses, "statuses");
        ArrayList arrayList = new ArrayList();
        // The set holds user ids, so each user is kept once across both retweeted authors and
        // status authors. For example, a status by A retweeting B, followed by a status by B,
        // yields [B, A].
        HashSet hashSet = new HashSet();
        for (Status status : statuses) {
            if (status.isRetweet()) {
                Status retweetedStatus = status.getRetweetedStatus();
                g_2.a((Object) retweetedStatus, "status.retweetedStatus");
                User user = retweetedStatus.getUser();
                if (user != null && !hashSet.contains(user.getId())) {
                    hashSet.add(user.getId());
                    arrayList.add(user);
                }
            }
            User user2 = status.getUser();
            if (user2 != null && !hashSet.contains(user2.getId())) {
                hashSet.add(user2.getId());
                arrayList.add(user2);
            }
        }
        // The result is the number of distinct users passed on, not the number of statuses.
        return saveUsers(arrayList);
    }

    @Override
    public int saveUsers(final List<? extends User> users) {
        g_2.b(users, "users");
        Integer transactionWithDBAccessCount = MyDatabaseUtil.INSTANCE.transactionWithDBAccessCount(this.context, new b_2<SQLiteDatabase, Integer>() {
            @Override
            public final Integer invoke(SQLiteDatabase db) {
                g_2.b(db, "db");
                long currentTimeMillis = System.currentTimeMillis();
                int count = 0;
                // The count goes up once per user without checking what addUserInfoForUpdate did,
                // so it equals the list size.
                for (User user : users) {
                    UserInfoDBUtil.INSTANCE.addUserInfoForUpdate$db_release(db, user, currentTimeMillis);
                    count++;
                }
                return Integer.valueOf(count);
            }
        });
        if (transactionWithDBAccessCount != null) {
            return transactionWithDBAccessCount.intValue();
        }
        // A null result from the transaction helper is reported as zero users saved.
        return 0;
    }
}
