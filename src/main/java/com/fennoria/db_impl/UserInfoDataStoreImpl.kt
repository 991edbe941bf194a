package com.fennoria.db_impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger

/**
 * Keeps user_info bounded and serves user lookups. Row reads and writes go through
 * UserInfoDelegate.
 */
internal class UserInfoDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : UserInfoDataStore {

    private val userInfoDelegate = UserInfoDelegate(logger)

    /**
     * Returns updated_at of the (countToKeep + 1)-th newest row, falling back to 0. With
     * countToKeep 1000 and 1500 rows, that is the 1001st newest row's updated_at.
     */
    private fun getUpdatedAtLimit(db: SQLiteDatabase, countToKeep: Long): Long {
        val query = "SELECT updated_at FROM user_info ORDER BY updated_at DESC LIMIT 1 OFFSET ?"
        return SQLiteUtil.getLongVal(db, query, arrayOf(countToKeep.toString()), 0L)
    }

    override fun deleteOldUserInfo(countToKeep: Long) {
        logger.dd { "start" }
        val startTime = System.currentTimeMillis()

        // Does nothing when no writable database can be had.
        MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger)?.also { db ->
            Stats.useDBAccessNoSuspend {
                // Deletes only rows strictly older than the limit that were never mentioned
                // (last_mentioned_at 0). Rows tied with the limit and all mentioned rows survive,
                // so more than countToKeep rows may remain. With countToKeep or fewer rows the
                // limit is 0, and no row with a non-negative updated_at matches.
                val updatedAtLimit = getUpdatedAtLimit(db, countToKeep)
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
     * Counts the rows that deleteOldUserInfo would delete for the same countToKeep, using the same
     * limit and condition.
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
                // A missing user_info table is recreated through a writable handle, and the result
                // stays 0. Any other SQLiteException propagates.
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

    /**
     * Writes all users in one transaction with a shared updated_at. The count includes users whose
     * insert failed and was only logged. It is 0 when the transaction yields null.
     */
    override fun saveUsers(users: List<TwUserInfo>): Int {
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
}
