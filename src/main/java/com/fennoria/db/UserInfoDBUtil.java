/*
 * Reads and writes the user_info table and fetches users from Twitter. addUserInfoForUpdate keeps
 * an existing row's last_mentioned_at and created_at, then hands the full row to addUserInfo.
 * Lookups start in getUserInfoList. Its GetUserInfoListLambda calls myGetUserInfoListByQuery once
 * per pattern and makeUserIdSet between passes, so ids already found are skipped. SQLExceptions
 * from the insert, update and delete statements are logged rather than thrown.
 */
package com.fennoria.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fennoria.db_api.model.UserInfo;
import com.fennoria.domain.Stats;

import i.f.b.g_2;
import i.f.b.n_2;
import i.j.s;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.MyLog;

import twitter4j.Twitter;
import twitter4j.User;

public final class UserInfoDBUtil {
    /**
     * Returns null when twitter is null or the lookup throws; the lookup runs through
     * Stats.useNetworkConnectionNoSuspend, and userId is used only in the log.
     */
    public final User getUserInfoFromTwitter$db_release(Twitter twitter, long userId, String screenName) {
        g_2.b(screenName, "screenName");
        User user = null;
        if (twitter == null) {
            MyLog.w("saveMentionUserInfo, getUserInfoFromTwitter: twitter is null");
            return null;
        }
        MyLog.d("saveMentionUserInfo, getUserInfoFromTwitter: [" + userId + "][" + screenName + "]");
        try {
            user = (User) Stats.INSTANCE.useNetworkConnectionNoSuspend(new GetUserInfoFromTwitterLambda(twitter, screenName));
        } catch (Exception e) {
            MyLog.e(e);
        }
        return user;
    }

    public final void addUserInfo$db_release(SQLiteDatabase db, User user, long lastMentionedAt, long createdAt, long updatedAt) {
        g_2.b(user, "user");
        // A null db makes this a no-op, and an SQLException is logged and dropped, so callers
        // cannot tell whether the row was written.
        if (db != null) {
            try {
                db.execSQL("INSERT OR REPLACE INTO user_info(user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?)", new Object[]{Long.valueOf(user.getId()), user.getScreenName(), user.getName(), user.getBiggerProfileImageURLHttps(), Long.valueOf(lastMentionedAt), Long.valueOf(createdAt), Long.valueOf(updatedAt)});
            } catch (SQLException e) {
                MyLog.e(e);
            }
        }
    }

    public final void addUserInfoForUpdate$db_release(SQLiteDatabase db, User user, long updatedAt) {
        g_2.b(db, "db");
        g_2.b(user, "user");
        // Defaults for a user with no row yet: last mentioned 0 and created now. createdAt ==
        // updatedAt then marks the row as new in the log below.
        long lastMentioned = 0;
        long createdAt = updatedAt;
        try {
            Cursor cursor = db.rawQuery("SELECT last_mentioned_at, created_at FROM user_info WHERE user_id=?", new String[]{"" + String.valueOf(user.getId())});
            g_2.a((Object) cursor, "c");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only last_mentioned_at is null-checked; when it is NULL both defaults are kept,
                // even if created_at holds a value.
                if (!cursor.isNull(0)) {
                    lastMentioned = cursor.getLong(0);
                    createdAt = cursor.getLong(1);
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            // A null message, or one not matching the missing-table text, is rethrown; on the
            // missing-table path the table is re-created and the insert below still runs with the
            // defaults.
            String msg = e.getMessage();
            if (msg == null || !s.a((CharSequence) msg, (CharSequence) "no such table: user_info", false, 2, (Object) null)) {
                throw e;
            }
            MyLog.i("force re-create 'user_info' table");
            MyDatabaseUtil.DatabaseHelper.Companion.createUserInfo(db);
        }
        MyLog.d(" saveUserInfo: [" + user.getName() + "][" + user.getScreenName() + "][" + lastMentioned + "]" + (createdAt == updatedAt ? "[new]" : ""));
        addUserInfo$db_release(db, user, lastMentioned, createdAt, updatedAt);
    }

    public final void updateUserInfo$db_release(SQLiteDatabase db, long userId, String screenName, long updatedAt) {
        g_2.b(screenName, "screenName");
        try {
            if (db != null) {
                // last_mentioned_at and updated_at both take updatedAt; matching zero rows is not
                // an error.
                db.execSQL("UPDATE user_info SET screen_name=?, last_mentioned_at=?, updated_at=? WHERE user_id=?", new Object[]{screenName, Long.valueOf(updatedAt), Long.valueOf(updatedAt), Long.valueOf(userId)});
            } else {
                g_2.a();
                // throw null raises a NullPointerException, which the SQLException catch does not
                // handle, so a null db reaches the caller.
                throw null;
            }
        } catch (SQLException e) {
            MyLog.e(e);
        }
    }

    public final boolean deleteUserInfo$db_release(Context context, long userId) {
        g_2.b(context, "context");
        MyLog.dd("userId[" + userId + "]");
        // Starts false, so a null writable database and a failed delete both return false.
        n_2 result = new n_2();
        result.e = false;
        SQLiteDatabase writableDatabaseWithRetry = MyDatabaseUtil.INSTANCE.getWritableDatabaseWithRetry(context);
        if (writableDatabaseWithRetry != null) {
            Stats.INSTANCE.useDBAccessNoSuspend(new DeleteUserInfoLambda(userId, writableDatabaseWithRetry, result));
        }
        return result.e;
    }

    public final ArrayList<UserInfo> getUserInfoList$db_release(Context context, String prefix, int limit) {
        g_2.b(context, "context");
        MyLog.d("MyDatabaseUtil.getUserInfoList");
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList<UserInfo> arrayList = new ArrayList<>();
        // The lambda fills this same list, and its entries are what gets returned.
        MyDatabaseUtil.INSTANCE.executeWithReadableDatabase(context, new GetUserInfoListLambda(prefix, limit, arrayList));
        MyLog.dWithElapsedTime("MyDatabaseUtil.getUserInfoList: done [{elapsed}ms]", currentTimeMillis);
        return arrayList;
    }

    /**
     * Appends one UserInfo per cursor row, reading columns by position, so the query must select
     * user_id, screen_name, name, profile_url, last_mentioned_at, created_at and updated_at in
     * that order. A null hashSet adds every row; otherwise rows whose id is in the set are
     * skipped.
     */
    final void myGetUserInfoListByQuery(ArrayList<UserInfo> arrayList, SQLiteDatabase db, String sql, String arg, int limit, HashSet<Long> hashSet) {
        long currentTimeMillis = System.currentTimeMillis();
        Cursor cursor = db.rawQuery(sql, new String[]{arg});
        cursor.moveToFirst();
        g_2.a((Object) cursor, "c");
        int count = cursor.getCount();
        MyLog.dWithElapsedTime("MyDatabaseUtil.getUserInfoList: [{elapsed}ms] [" + arg + "] limit=" + limit + ", count=" + count, currentTimeMillis);
        arrayList.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            UserInfo userInfo = new UserInfo();
            userInfo.userId = cursor.getLong(0);
            if (hashSet == null || !hashSet.contains(userInfo.userId)) {
                userInfo.screenName = cursor.getString(1);
                userInfo.name = cursor.getString(2);
                userInfo.profileUrl = cursor.getString(3);
                userInfo.lastMentionedAt = cursor.getLong(4);
                userInfo.createdAt = cursor.getLong(5);
                userInfo.updatedAt = cursor.getLong(6);
                arrayList.add(userInfo);
            }
            // Advances for skipped rows too, keeping the cursor in step with the loop counter.
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Snapshot of the ids already collected; duplicate ids collapse to one entry.
     */
    final HashSet<Long> makeUserIdSet(ArrayList<UserInfo> arrayList) {
        HashSet<Long> hashSet = new HashSet<>();
        for (UserInfo userInfo : arrayList) {
            hashSet.add(userInfo.userId);
        }
        return hashSet;
    }

    public static final UserInfoDBUtil INSTANCE = new UserInfoDBUtil();
}
