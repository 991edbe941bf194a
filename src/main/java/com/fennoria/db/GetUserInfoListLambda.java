/*
 * Collects user_info rows matching a search text into the caller's list, ordered by last mention
 * and then by update time. The screen-name prefix query always runs. If the text is non-empty and
 * the list still holds fewer than limit entries, screen-name substring, name prefix and name
 * substring queries follow in that order. Each later query is given the ids already collected, so
 * it adds no row twice.
 */
package com.fennoria.db;

import android.database.sqlite.SQLiteDatabase;

import i.f.a.b_2;
import i.f.b.g_2;
import i.f.b.h;
import i.o_2;

import java.util.ArrayList;
import java.util.HashSet;

public final class GetUserInfoListLambda extends h implements b_2 {
    public final int $limit;
    public final String $prefix;
    public final ArrayList $result;

    public GetUserInfoListLambda(String prefix, int limit, ArrayList result) {
        super(1);
        this.$prefix = prefix;
        this.$limit = limit;
        this.$result = result;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return o_2.a;
    }

    public final void invoke(SQLiteDatabase db) {
        g_2.b(db, "db");
        String prefix = this.$prefix;
        // A null prefix becomes empty, so the first pattern reduces to '%' and matches every
        // screen name.
        if (prefix == null) {
            prefix = "";
        }
        // limit is appended to the SQL text, while the prefix is bound as a parameter inside the
        // LIKE pattern.
        String sql = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info WHERE screen_name LIKE ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT " + this.$limit;
        UserInfoDBUtil userInfoDBUtil = UserInfoDBUtil.INSTANCE;
        userInfoDBUtil.myGetUserInfoListByQuery(this.$result, db, sql, prefix, this.$limit, (HashSet<Long>) null);
        // With an empty text the first query already matched every row, so the looser fallbacks
        // would only repeat it.
        if (prefix.length() > 0) {
            if (this.$result.size() < this.$limit) {
                // Each fallback still asks for up to limit rows, so with limit 5 and 3 rows
                // already held, up to 5 more may be appended after filtering.
                String sql2 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info WHERE screen_name LIKE '%' || ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT " + this.$limit;
                UserInfoDBUtil userInfoDBUtil2 = UserInfoDBUtil.INSTANCE;
                ArrayList arrayList = this.$result;
                userInfoDBUtil2.myGetUserInfoListByQuery(arrayList, db, sql2, prefix, this.$limit, UserInfoDBUtil.INSTANCE.makeUserIdSet(arrayList));
            }
            if (this.$result.size() < this.$limit) {
                String sql3 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info WHERE name LIKE ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT " + this.$limit;
                UserInfoDBUtil userInfoDBUtil3 = UserInfoDBUtil.INSTANCE;
                ArrayList arrayList2 = this.$result;
                userInfoDBUtil3.myGetUserInfoListByQuery(arrayList2, db, sql3, prefix, this.$limit, UserInfoDBUtil.INSTANCE.makeUserIdSet(arrayList2));
            }
            if (this.$result.size() < this.$limit) {
                String sql4 = "SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info WHERE name LIKE '%' || ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT " + this.$limit;
                UserInfoDBUtil userInfoDBUtil4 = UserInfoDBUtil.INSTANCE;
                ArrayList arrayList3 = this.$result;
                userInfoDBUtil4.myGetUserInfoListByQuery(arrayList3, db, sql4, prefix, this.$limit, UserInfoDBUtil.INSTANCE.makeUserIdSet(arrayList3));
            }
        }
    }
}
