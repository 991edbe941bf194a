/*
 * Runs the row-level SQL for user_info on behalf of UserInfoDataStoreImpl: insert-or-replace,
 * in-place updates, deletes and a ranked search by screen name and name. addUserInfoForUpdate
 * reads the stored mention and creation times before replacing a row, so a refresh keeps them,
 * while addUserInfo writes whatever times it is given. getUserInfoList opens a readable database
 * and fills one list through up to four LIKE queries, passing each to myGetUserInfoListByQuery
 * along with the ids already collected as an exclusion set. SQLException on writes is logged and
 * swallowed.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

internal class UserInfoDelegate(private val logger: MyLogger) {

    /**
     * INSERT OR REPLACE removes any row with the same user_id before inserting, so every column
     * takes the argument values. A null db does nothing, and an SQLException is only logged.
     */
    internal fun addUserInfo(
        db: SQLiteDatabase?,
        userInfo: TwUserInfo,
        lastMentionedAt: Long,
        createdAt: Long,
        updatedAt: Long,
    ) {
        try {
            db?.execSQL(
                "INSERT OR REPLACE INTO user_info"
                        + "(user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at) "
                        + "VALUES(?, ?, ?, ?, ?, ?, ?)",
                arrayOf(
                    userInfo.userId,
                    userInfo.screenName,
                    userInfo.name,
                    userInfo.profileUrl,
                    lastMentionedAt,
                    createdAt,
                    updatedAt
                )
            )
        } catch (e: SQLException) {
            MyLog.e(e)
        }
    }

    /**
     * Appends to userInfoList instead of returning a list. It walks all count rows but adds a row
     * only while the list is below maxCount and the row's id is not in nameBlackList. For example,
     * with maxCount 5, a list holding 3 and four rows whose first is excluded, the second and
     * third are added and the fourth is skipped. Columns are read by position, so the SELECT must
     * keep its column order.
     */
    private fun myGetUserInfoListByQuery(
        userInfoList: ArrayList<TwUserInfo>,
        db: SQLiteDatabase,
        query: String,
        matchScreenName: String,
        maxCount: Int,
        nameBlackList: HashSet<String>?,
    ) {
        val beginTime = System.currentTimeMillis()
        val selectionArgs = arrayOf(matchScreenName)
        val cursor = db.rawQuery(query, selectionArgs)
        // On an empty result moveToFirst returns false and count is 0, so the loop does not run.
        cursor.moveToFirst()

        val count = cursor.count
        MyLog.dWithElapsedTime(
            "MyDatabaseUtil.getUserInfoList: [{elapsed}ms] [$matchScreenName] limit=$maxCount, count=$count", beginTime
        )

        userInfoList.ensureCapacity(count)

        for (i in 0 until count) {
            val userId = cursor.getString(0)
            // Skipped rows still advance the cursor, so its position stays in step with i.
            if (userInfoList.size >= maxCount || nameBlackList != null && nameBlackList.contains(userId)) {
                cursor.moveToNext()
                continue
            }

            val screenName = cursor.getString(1)
            val userName = cursor.getString(2)
            val profileUrl = cursor.getString(3)
            val lastMentionedAt = cursor.getLong(4)
            val createdAt = cursor.getLong(5)
            val updatedAt = cursor.getLong(6)

            userInfoList.add(
                TwUserInfo(
                    userId,
                    ScreenName(screenName),
                    userName,
                    profileUrl,
                    lastMentionedAt,
                    createdAt,
                    updatedAt
                )
            )

            cursor.moveToNext()
        }

        cursor.close()
    }

    /**
     * Gathers the user ids already collected; myGetUserInfoListByQuery checks cursor column 0
     * against this set.
     */
    private fun makeUserIdSet(userInfoList: ArrayList<TwUserInfo>): HashSet<String> {
        val ids = HashSet<String>()
        for (userInfo in userInfoList) {
            ids.add(userInfo.userId)
        }
        return ids
    }

    // -------------------------------------------------------------------------------------
    // UserInfo テーブル書き込み用メソッド
    // -------------------------------------------------------------------------------------

    internal fun addUserInfoForUpdate(db: SQLiteDatabase, user: TwUserInfo, now: Long) {
        // The defaults describe a new user: never mentioned and created now. A stored row
        // overrides both, so its replacement keeps the old times. For example, a row created at
        // 1000 and mentioned at 1500, refreshed at now 2000, is rewritten with 1500, 1000 and
        // 2000.
        var lastMentionedAt = 0L
        var createdAt = now
        try {
            val query = "SELECT last_mentioned_at, created_at FROM user_info WHERE user_id=?"
            val c = db.rawQuery(query, arrayOf(user.userId))
            if (c.count > 0) {
                c.moveToFirst()
                if (!c.isNull(0)) {
                    lastMentionedAt = c.getLong(0)
                    createdAt = c.getLong(1)
                }
            }
            c.close()
        } catch (e: SQLiteException) {
            // no such table対策
            // SQLiteException: no such table: user_info
            val msg = e.message
            // A missing table is recreated and the defaults are kept, so the user is then inserted
            // as new. Any other SQLiteException propagates to the caller.
            if (msg != null && msg.contains("no such table: user_info")) {
                logger.i("force re-create 'user_info' table")
                TableCreator(logger).createUserInfo(db)
            } else {
                throw e
            }
        }
        val userName = user.name
        val screenName = user.screenName
        // Tags the log line when createdAt still equals now, which holds for users not found in
        // the table.
        val isNew = if (createdAt == now) {
            "[new]"
        } else {
            ""
        }
        MyLog.d(" saveUserInfo: [$userName][$screenName][$lastMentionedAt]$isNew")

        addUserInfo(db, user, lastMentionedAt, createdAt, now)
    }

    /**
     * Sets the screen name and marks the user as mentioned at updatedAt. Nothing changes when no row
     * has userId.
     */
    internal fun updateUserInfo(db: SQLiteDatabase, userId: String, screenName: String, updatedAt: Long) {
        try {
            db.execSQL(
                "UPDATE user_info SET screen_name=?, last_mentioned_at=?, updated_at=? WHERE user_id=?",
                arrayOf<Any>(screenName, updatedAt, updatedAt, userId)
            )
        } catch (e: SQLException) {
            MyLog.e(e)
        }
    }

    /**
     * Returns true when the DELETE ran without an SQLException, even if no row had that userId. It
     * returns false when the DELETE failed or no writable database was returned.
     */
    internal fun deleteUserInfo(context: Context, userId: String): Boolean {
        MyLog.dd("userId[$userId]")
        var ret = false

        MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)?.also { db ->
            Stats.useDBAccessNoSuspend {
                // ユーザ削除
                try {
                    MyLog.d("DELETE [$userId]")
                    db.execSQL("DELETE FROM user_info WHERE user_id=?", arrayOf(userId))
                    ret = true
                } catch (e: SQLException) {
                    MyLog.e(e)
                }
            }
        }

        return ret
    }

    // -------------------------------------------------------------------------------------
    // UserInfo テーブル用読み込みメソッド
    // -------------------------------------------------------------------------------------

    internal fun getUserInfoList(
        context: Context,
        pattern: String?,
        maxCount: Int,
    ): ArrayList<TwUserInfo> {
        MyLog.d("MyDatabaseUtil.getUserInfoList")
        val beginTime = System.currentTimeMillis()
        val userInfoList = ArrayList<TwUserInfo>()

        // Every stage appends to the userInfoList declared above, so the result is whatever the
        // stages added, or empty if none added anything.
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val matchScreenName = pattern ?: ""

            // フィールドの優先度つきで取得する
            // (1) screen_name が前方一致
            val query =
                """
                        SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info
                          WHERE screen_name LIKE ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $maxCount
                        """.trimIndent()
            // A null pattern becomes empty, so LIKE '' || '%' matches every row and only this
            // stage runs, returning the maxCount users sorted by mention and then update time.
            // SQLite's LIKE ignores ASCII case by default, so AB matches ab.
            myGetUserInfoListByQuery(userInfoList, db, query, matchScreenName, maxCount, null)
            // Later stages run only while fewer than maxCount rows are held, and each excludes ids
            // already collected, so no user appears twice. A stage stops adding at maxCount rows.
            if (matchScreenName.isNotEmpty()) {
                // (2) screen_name が中間一致
                if (userInfoList.size < maxCount) {
                    // For pattern ab, the stages give screen names starting with ab, then ones
                    // containing it such as xab, then names starting with ab, then names
                    // containing it. Within each stage, rows are ordered by mention and then
                    // update recency.
                    val nameBlackList = makeUserIdSet(userInfoList)
                    val query2 =
                        """
                                 SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info
                                   WHERE screen_name LIKE '%' || ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $maxCount
                                 """.trimIndent()
                    myGetUserInfoListByQuery(userInfoList, db, query2, matchScreenName, maxCount, nameBlackList)
                }

                // (3) name が前方一致
                if (userInfoList.size < maxCount) {
                    val nameBlackList = makeUserIdSet(userInfoList)
                    val query3 =
                        """
                                 SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info
                                   WHERE name LIKE ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $maxCount
                                 """.trimIndent()
                    myGetUserInfoListByQuery(userInfoList, db, query3, matchScreenName, maxCount, nameBlackList)
                }

                // (4) name が中間一致
                if (userInfoList.size < maxCount) {
                    val nameBlackList = makeUserIdSet(userInfoList)
                    val query4 =
                        """
                                 SELECT user_id, screen_name, name, profile_url, last_mentioned_at, created_at, updated_at FROM user_info
                                   WHERE name LIKE '%' || ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $maxCount
                                 """.trimIndent()
                    myGetUserInfoListByQuery(userInfoList, db, query4, matchScreenName, maxCount, nameBlackList)
                }
            }

        }

        MyLog.dWithElapsedTime("MyDatabaseUtil.getUserInfoList: done [{elapsed}ms]", beginTime)

        return userInfoList
    }
}
