/*
 * Stores and prunes cached Twitter user records in the user_info table on behalf of the
 * UserInfoDataStore interface. Database handles come from MyDatabaseUtil helpers, and batch saves
 * run inside transactionWithDBAccessCount, while the row-level SQL is handed to a
 * UserInfoDelegate. Users arrive as twitter4j statuses or mention entities, come from DBCache or a
 * showUser network call, and are turned into TwUserInfo by the toTwUserInfo extension. Pruning
 * removes unmentioned rows whose updated_at falls below the value found past the newest
 * countToKeep rows.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.ScreenName
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.User
import twitter4j.UserMentionEntity

internal class UserInfoDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : UserInfoDataStore {

    /**
     * The delegate holds nothing but the logger, so one instance serves every call.
     */
    private val userInfoDelegate = UserInfoDelegate(logger)

    /**
     * Returns the updated_at of the row just past the newest countToKeep rows. For example,
     * countToKeep 3 over updated_at values 50, 40, 30, 20, 10 yields 20. 0L is passed to
     * getLongVal as the fallback value.
     */
    private fun getUpdatedAtLimit(db: SQLiteDatabase, countToKeep: Long): Long {
        val query = "SELECT updated_at FROM user_info ORDER BY updated_at DESC LIMIT 1 OFFSET ?"
        return SQLiteUtil.getLongVal(db, query, arrayOf(countToKeep.toString()), 0L)
    }

    override fun deleteOldUserInfo(countToKeep: Long) {
        logger.dd { "start" }
        val startTime = System.currentTimeMillis()

        MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)?.also { db ->
            Stats.useDBAccessNoSuspend {
                val updatedAtLimit = getUpdatedAtLimit(db, countToKeep)
                // With the limit of 20 from that example, only the row at 10 is removed, and only
                // if its last_mentioned_at is 0. Rows tied at 20 stay, so more than countToKeep
                // rows can remain. Nothing runs when no writable database is returned.
                val deleteCount = db.delete(
                    "user_info",
                    "updated_at < ? AND last_mentioned_at=0",
                    arrayOf(updatedAtLimit.toString()),
                )
                logger.ddWithElapsedTime(" user_info deleted [$deleteCount] [{elapsed}ms]", startTime)
                logger.ddWithElapsedTime("end [{elapsed}ms]", startTime)
            }
        }
    }

    override fun deleteUserInfo(userId: String): Boolean {
        return userInfoDelegate.deleteUserInfo(context, userId)
    }

    /**
     * Counts exactly the rows deleteOldUserInfo would remove, using the same limit and WHERE
     * clause. If user_info is missing, it recreates the table through a separate writable handle
     * and returns 0; any other SQLiteException propagates.
     */
    override fun getNotDeletedUserInfoCount(countToKeep: Long): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            var result = 0
            val now = System.currentTimeMillis()
            try {
                val updatedAtLimit = getUpdatedAtLimit(db, countToKeep)
                val query = "SELECT count(user_id) FROM user_info WHERE updated_at < ? AND last_mentioned_at=0"
                result = SQLiteUtil.getIntVal(db, query, arrayOf(updatedAtLimit.toString()), 0)
                logger.ddWithElapsedTime(
                    "checked not deleted user_info records[$result][$updatedAtLimit] elapsed[{elapsed}ms]",
                    now
                )
            } catch (e: SQLiteException) {
                // no such table対策
                // SQLiteException: no such table: user_info
                val msg = e.message
                if (msg != null && msg.contains("no such table: user_info")) {
                    logger.i("force re-create 'user_info' table")
                    MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)?.also {
                        TableCreator(logger).createUserInfo(it)
                    }
                } else {
                    throw e
                }
            }
            result
        }
    }

    override fun getUserInfoCount(): Int {
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            SQLiteUtil.getIntVal(db, "SELECT count(user_id) FROM user_info", null, 0)
        }
    }

    override fun getUserInfoList(screenName: String?, maxCount: Int): ArrayList<TwUserInfo> {
        return userInfoDelegate.getUserInfoList(context, screenName, maxCount)
    }

    override fun saveUsers(users: List<TwUserInfo>): Int {
        // All users in the batch share one now timestamp. The count includes every user handed to
        // addUserInfoForUpdate, even one whose insert was logged and dropped as an SQLException,
        // and it falls back to 0 when the helper returns null.
        val updateCount = MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            val now = System.currentTimeMillis()
            var count = 0
            for (user in users) {
                userInfoDelegate.addUserInfoForUpdate(db, user, now)
                count++
            }
            count
        } ?: 0

        return updateCount
    }

    /**
     * A retweet's original author comes before the retweeter; each user id is saved once. The
     * result is the number of distinct users passed to saveUsers, not the number of new rows.
     */
    override fun saveUserInfoInStatuses(statuses: List<Status>): Int {
        // LinkedHashMap keeps first-seen order, so users are saved in the order the statuses
        // present them.
        val users = LinkedHashMap<Long, User>()
        for (status in statuses) {
            if (status.isRetweet) {
                status.retweetedStatus.user?.let { users.putIfAbsent(it.id, it) }
            }
            status.user?.let { users.putIfAbsent(it.id, it) }
        }
        val now = System.currentTimeMillis()
        return saveUsers(users.values.map { it.toTwUserInfo(now) })
    }

    /**
     * A stored user only gets its screen name and mention time refreshed. Otherwise the user is
     * looked up in the cache by id, then by screen name, then through twitter, and added as just
     * mentioned; a user found nowhere is skipped.
     */
    override fun saveMentionUserInfo(mentions: Array<UserMentionEntity>, twitter: Twitter) {
        val startTime = System.currentTimeMillis()
        logger.d("saveMentionUserInfo: start [${mentions.size}]")
        var inserted = 0
        var updated = 0
        // The block yields Unit, so the elvis return only skips the summary log when the helper
        // returns null.
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            val now = System.currentTimeMillis()
            for (mention in mentions) {
                val userId = mention.id.toString()
                // The count is taken on the primary key, so it is either 0 or 1.
                if (SQLiteUtil.getIntVal(db, "SELECT count(user_id) FROM user_info WHERE user_id=?", arrayOf(userId), 0) >= 1) {
                    logger.d(" saveMentionUserInfo: updated  [${mention.name}][${mention.screenName}]")
                    userInfoDelegate.updateUserInfo(db, userId, mention.screenName, now)
                    updated++
                } else {
                    val user = DBCache.sUserCacheByUserId.get(mention.id)
                        ?: DBCache.sUserCacheByScreenName.get(ScreenName(mention.screenName))
                        ?: getUserInfoFromTwitter(twitter, mention.screenName)
                    if (user != null) {
                        // The explicit arguments override the 0 last_mentioned_at set by
                        // toTwUserInfo, so a newly inserted mentioned user gets now as its
                        // mention, creation and update times.
                        userInfoDelegate.addUserInfo(db, user.toTwUserInfo(now), now, now, now)
                        logger.d(" saveMentionUserInfo: inserted [${user.name}][${user.screenName}]")
                        inserted++
                    } else {
                        logger.w(" saveMentionUserInfo: ユーザー情報不明のため挿入不可[${mention.name}][${mention.screenName}]")
                    }
                }
            }
        } ?: return
        logger.dWithElapsedTime("saveMentionUserInfo: saved, updated=[${updated}users] inserted=[${inserted}users] elapsed[{elapsed}ms]", startTime)
    }

    /**
     * Null when the lookup fails.
     */
    private fun getUserInfoFromTwitter(twitter: Twitter, screenName: String): User? {
        logger.d("saveMentionUserInfo, getUserInfoFromTwitter: [$screenName]")
        return try {
            Stats.useNetworkConnectionNoSuspend { twitter.showUser(screenName) }
        } catch (e: Exception) {
            logger.e(e)
            null
        }
    }

    /**
     * New records start unmentioned, with last_mentioned_at 0, which leaves them open to
     * deleteOldUserInfo once they fall below its limit. The bigger HTTPS profile image URL is what
     * gets stored as profile_url.
     */
    private fun User.toTwUserInfo(now: Long): TwUserInfo =
        TwUserInfo(id.toString(), ScreenName(screenName), name, biggerProfileImageURLHttps, 0L, now, now)
}
