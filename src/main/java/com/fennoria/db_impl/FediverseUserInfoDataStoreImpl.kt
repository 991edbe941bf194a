/*
 * Keeps per-account records of fediverse users seen in mentions in the SQLite table
 * fediverse_user_info, keyed by account id, instance name and full acct. Saving runs in one
 * transaction: it looks up each mention by exact acct, then either updates the stored row or
 * inserts a new one. Searching runs up to four LIKE queries in turn, acct prefix, acct substring,
 * name prefix, name substring, and appends them all into one shared list until the limit is
 * reached. Each later query skips user ids that are already in the list, so stricter matches come
 * first. All reads go through one helper that maps a fixed ten-column SELECT order onto
 * FediverseUserInfo.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.FediverseUserInfoDataStore
import com.fennoria.db_api.model.FediverseUserInfo
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLogger
import java.util.ArrayList
import java.util.HashSet

class FediverseUserInfoDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : FediverseUserInfoDataStore {

    /**
     * All mentions are written inside one transaction, so the lookups and writes see each other's
     * changes in order. The counters only count attempts: updateIn and insertIn swallow
     * SQLException, so a failed write is still counted.
     */
    override fun saveMentionUserInfo(mentions: List<FediverseUserInfo>) {
        val startMs = System.currentTimeMillis()
        logger.dd { "start [${mentions.size}]" }
        var updateCount = 0
        var insertCount = 0
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            mentions.forEach { mention ->
                val list = arrayListOf<FediverseUserInfo>()
                // The list is new for each mention, and LIMIT 1 with limit 1 means at most the
                // first stored row is used. The empty exclusion set filters nothing.
                fetchFediverseUserInfoListByQuery(
                    db,
                    arrayOf(mention.accountIdWIN.accountId.rawValue, mention.accountIdWIN.instanceName.rawValue, mention.fullAcct),
                    "acctの完全一致検索", list,
                    """
                        SELECT account_id, account_instance_name, user_full_acct, user_id, name, emojis_json_array, profile_url, last_mentioned_at, created_at, updated_at
                          FROM fediverse_user_info
                          WHERE account_id=? AND account_instance_name=? AND user_full_acct=? LIMIT 1
                    """.trimIndent(),
                    "", 1, setOf()
                )
                if (list.isNotEmpty()) {
                    // 既存の場合は update
                    logger.dd { " update  [${mention.name}][${mention.fullAcct}]" }
                    // Keeps the stored createdAt and the later of the two mention times. For
                    // example, if the stored lastMentionedAt is 500 and the incoming one is 300,
                    // then 500 is written, and updatedAt comes from the incoming mention.
                    updateIn(
                        db,
                        FediverseUserInfo(
                            mention.accountIdWIN, mention.fullAcct, mention.userId, mention.name, mention.emojis, mention.profileUrl,
                            lastMentionedAt = maxOf(mention.lastMentionedAt, list[0].lastMentionedAt),
                            createdAt = list[0].createdAt,
                            updatedAt = mention.updatedAt
                        )
                    )
                    updateCount += 1
                } else {
                    // データがない場合は insert
                    insertIn(db, mention)
                    insertCount += 1
                }
            }
        } ?: return
        // This is reached only when the transaction helper returns non-null; a null result returns
        // early and skips this summary log.
        logger.ddWithElapsedTime("saved, updated=[${updateCount}users] inserted=[${insertCount}users] elapsed[{elapsed}ms]", startMs)
    }

    /**
     * Later stages run only while the shared list is below limit. For example, with limit 10, if
     * the acct prefix query finds 4 users, the substring query excludes those 4 user ids and may
     * add up to 6 more. Stages three and four then run only if the list is still short.
     */
    override fun getUserInfoList(prefix: String?, limit: Int, accountIdWIN: AccountIdWIN): List<FediverseUserInfo> {
        logger.dd { "start: prefix[$prefix], limit[$limit]" }
        val startMs = System.currentTimeMillis()
        val list = arrayListOf<FediverseUserInfo>()
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val prefixForDb = prefix ?: ""

            // acct先頭一致検索
            val sql1 =
                """
                    SELECT account_id, account_instance_name, user_full_acct, user_id, name, emojis_json_array, profile_url, last_mentioned_at, created_at, updated_at
                      FROM fediverse_user_info
                      WHERE account_id=? AND account_instance_name=? AND user_full_acct LIKE ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $limit
                    """.trimIndent()
            // With a null or empty prefix, the pattern becomes just '%', which matches every acct
            // of the account. The result is then the most recently mentioned users, up to limit,
            // and no other stage runs.
            fetchFediverseUserInfoListByQuery(
                db, arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, prefixForDb),
                "acctの前方一致検索", list, sql1, prefixForDb, limit, setOf()
            )
            if (prefixForDb.isNotEmpty()) {
                // prefix が空でない場合のみ「部分一致」と「名前検索」を実行

                if (list.size < limit) {
                    // acct部分一致検索
                    val loadedUserIdSet = makeUserIdSet(list)
                    // The substring pattern also matches every row the prefix query already
                    // returned. The SQL LIMIT is applied before those rows are filtered out by
                    // user id, so this query can add fewer than limit minus the current size.
                    val sql2 =
                        """
                                 SELECT account_id, account_instance_name, user_full_acct, user_id, name, emojis_json_array, profile_url, last_mentioned_at, created_at, updated_at
                                   FROM fediverse_user_info
                                   WHERE account_id=? AND account_instance_name=? AND user_full_acct LIKE '%' || ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $limit
                                 """.trimIndent()
                    fetchFediverseUserInfoListByQuery(
                        db, arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, prefixForDb),
                        "acctの部分一致検索", list, sql2, prefixForDb, limit, loadedUserIdSet
                    )
                }

                if (list.size < limit) {
                    // 名前前方一致検索
                    val loadedUserIdSet = makeUserIdSet(list)
                    // The same filtering applies here, but on the display name column. A user can
                    // match both by acct and by name, and is listed only once, at the earlier
                    // stage.
                    val sql3 =
                        """
                                 SELECT account_id, account_instance_name, user_full_acct, user_id, name, emojis_json_array, profile_url, last_mentioned_at, created_at, updated_at
                                   FROM fediverse_user_info
                                   WHERE account_id=? AND account_instance_name=? AND name LIKE ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $limit
                                 """.trimIndent()
                    fetchFediverseUserInfoListByQuery(
                        db, arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, prefixForDb),
                        "名前の前方一致検索", list, sql3, prefixForDb, limit, loadedUserIdSet
                    )
                }

                if (list.size < limit) {
                    // 名前部分一致検索
                    val loadedUserIdSet = makeUserIdSet(list)
                    // This last stage only fills the remaining slots. The list order therefore
                    // follows the stage order first, and within each stage it follows the recency
                    // order from ORDER BY.
                    val sql4 =
                        """
                                 SELECT account_id, account_instance_name, user_full_acct, user_id, name, emojis_json_array, profile_url, last_mentioned_at, created_at, updated_at
                                   FROM fediverse_user_info
                                   WHERE account_id=? AND account_instance_name=? AND name LIKE '%' || ? || '%' ORDER BY last_mentioned_at DESC, updated_at DESC LIMIT $limit
                                 """.trimIndent()
                    fetchFediverseUserInfoListByQuery(
                        db, arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, prefixForDb),
                        "名前の部分一致検索", list, sql4, prefixForDb, limit, loadedUserIdSet
                    )
                }
            }
        }
        logger.ddWithElapsedTime("done [{elapsed}ms]", startMs)
        return list
    }

    /**
     * Appends rows to outList rather than replacing it. The limit is checked against the whole
     * list, including rows from earlier calls, not just the rows from this query. The cursor
     * indexes 0 to 9 rely on every query selecting the columns in exactly the order that the
     * callers use.
     */
    private fun fetchFediverseUserInfoListByQuery(
        db: SQLiteDatabase,
        queryArgs: Array<String>,
        queryName: String,
        outList: ArrayList<FediverseUserInfo>,
        queryText: String,
        prefix: String,
        limit: Int,
        loadedUserIdSet: Set<String>,
    ) {
        val startMs = System.currentTimeMillis()
        val cursor = db.rawQuery(queryText, queryArgs)
        // With zero rows, count is 0 and the loop does not run, so the position of the cursor is
        // never read.
        cursor.moveToFirst()

        val totalCount = cursor.count
        logger.ddWithElapsedTime(
            "$queryName: [$prefix] limit=$limit, count=$totalCount, [{elapsed}ms]",
            startMs
        )
        // The capacity is reserved for every row returned, including rows that are later skipped
        // by the limit or the exclusion set.
        outList.ensureCapacity(totalCount)
        for (i in 0 until totalCount) {
            val userId = cursor.getString(3)
            // loadedUserIdSet is built before the call, so it does not catch duplicate user ids
            // within this one query. It only excludes users that earlier stages already added.
            if (outList.size < limit && !loadedUserIdSet.contains(userId)) {
                val emojis = FediverseUserInfo.createEmojisFromJsonArrayText(cursor.getString(5))
                outList.add(
                    FediverseUserInfo(
                        AccountIdWIN.of(cursor.getString(0), cursor.getString(1)),
                        cursor.getString(2),
                        userId,
                        cursor.getString(4),
                        emojis,
                        cursor.getString(6),
                        cursor.getLong(7),
                        cursor.getLong(8),
                        cursor.getLong(9)
                    )
                )
            }
            cursor.moveToNext()
        }
        cursor.close()
    }

    /**
     * Collects the user ids currently in the list. This set is rebuilt before each later search
     * stage so that it includes the rows the previous stage added.
     */
    private fun makeUserIdSet(list: List<FediverseUserInfo>): HashSet<String> {
        val loadedUserIdSet = hashSetOf<String>()
        list.forEach {
            loadedUserIdSet.add(it.userId)
        }
        return loadedUserIdSet
    }

    /**
     * Matches the row by account and full acct, and leaves created_at untouched. An SQLException
     * is only logged, so the caller cannot tell whether the update happened.
     */
    private fun updateIn(db: SQLiteDatabase, userInfo: FediverseUserInfo) {
        try {
            db.execSQL(
                """
                UPDATE fediverse_user_info
                  SET user_id=?, name=?, emojis_json_array=?, profile_url=?, last_mentioned_at=?, updated_at=?
                  WHERE account_id=? AND account_instance_name=? AND user_full_acct=?""".trimIndent(),
                arrayOf<Any?>(
                    userInfo.userId, userInfo.name, userInfo.emojisAsJsonArrayText, userInfo.profileUrl, userInfo.lastMentionedAt, userInfo.updatedAt,
                    userInfo.accountIdWIN.accountId.rawValue, userInfo.accountIdWIN.instanceName.rawValue, userInfo.fullAcct
                )
            )
        } catch (e: SQLException) {
            logger.ee(e)
        }
    }

    /**
     * Because this is INSERT OR REPLACE, a row that conflicts with a uniqueness constraint of the
     * table is replaced instead of failing. Errors are logged and swallowed, as in updateIn.
     */
    private fun insertIn(db: SQLiteDatabase, userInfo: FediverseUserInfo) {
        try {
            db.execSQL(
                """
                INSERT OR REPLACE INTO fediverse_user_info(
                  account_id, account_instance_name, user_full_acct, user_id, name, emojis_json_array, profile_url, last_mentioned_at, created_at, updated_at
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
                arrayOf<Any?>(
                    userInfo.accountIdWIN.accountId.rawValue, userInfo.accountIdWIN.instanceName.rawValue, userInfo.fullAcct, userInfo.userId, userInfo.name,
                    userInfo.emojisAsJsonArrayText, userInfo.profileUrl, userInfo.lastMentionedAt, userInfo.createdAt, userInfo.updatedAt
                )
            )
        } catch (e: SQLException) {
            logger.ee(e)
        }
    }

    /**
     * Deletes by user id rather than by acct, so every row of the account with that user id is
     * removed. Returns false only when no writable database is obtained or an SQLException occurs;
     * it still returns true when no row matched.
     */
    override fun deleteUserInfo(userId: String, accountIdWIN: AccountIdWIN): Boolean {
        logger.dd { "userId[$userId], accountIdWIN[$accountIdWIN]" }
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return false
        return Stats.useDBAccessNoSuspend {
            try {
                logger.dd { "DELETE [$userId][${accountIdWIN.accountId.rawValue}][${accountIdWIN.instanceName.rawValue}]" }
                db.execSQL("DELETE FROM fediverse_user_info WHERE account_id=? AND account_instance_name=? AND user_id=?", arrayOf(
                    accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, userId
                ))
                return@useDBAccessNoSuspend true
            } catch (e: SQLException) {
                logger.ee(e)
            }
            return@useDBAccessNoSuspend false
        }
    }

    /**
     * Removes every stored user of this account inside a transaction. A failure is only logged,
     * and nothing is reported back to the caller.
     */
    override fun deleteAllUserInfo(accountIdWIN: AccountIdWIN) {
        logger.dd { "start" }
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            try {
                db.execSQL("DELETE FROM fediverse_user_info WHERE account_id=? AND account_instance_name=?", arrayOf(
                    accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue
                ))
            } catch (e: SQLException) {
                logger.ee(e)
            }
        }
    }
}
