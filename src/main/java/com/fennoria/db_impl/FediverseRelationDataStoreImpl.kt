/*
 * Reads and writes follow and block state between an account and other users in the
 * fediverse_relation table, filtered by account_id, account_instance_name and user_full_acct taken
 * from an AccountIdWIN and a user string. saveRelation and saveRelations write through
 * saveRelationIn inside MyDatabaseUtil.transactionWithDBAccessCount. deleteRelation takes a
 * writable database directly and runs inside Stats.useDBAccessNoSuspend. Reads use
 * executeWithReadableDatabase and read cursor columns by index, so each SELECT list and its index
 * reads must keep the same order. Boolean flags are written with toInt() and read back with
 * bool().
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.fennoria.db_api.FediverseRelationDataStore
import com.fennoria.db_api.FollowRelation
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FediverseRelation
import com.fennoria.domain.Stats
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

class FediverseRelationDataStoreImpl(private val context: Context, private val logger: MyLogger) :
    FediverseRelationDataStore {
    override fun deleteRelation(accountIdWIN: AccountIdWIN, userFullAcct: String): Boolean {
        logger.dd { "start: accountIdWIN[$accountIdWIN], userFullAcct[$userFullAcct]" }

        // When no writable database is returned, the method ends with false before any SQL runs.
        val db = MyDatabaseUtil.getWritableDatabaseWithRetry(context, logger) ?: return false

        var bResult = false

        Stats.useDBAccessNoSuspend {
            try {
                logger.dd { "DELETE [$accountIdWIN][$userFullAcct]" }

                db.execSQL(
                    """
                        |DELETE FROM fediverse_relation
                        |WHERE account_id=? AND account_instance_name=? AND user_full_acct=?
                        |""".trimMargin(),
                    arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, userFullAcct)
                )
                // This flag is set only after execSQL returns. Because execSQL reports no row
                // count, true means no SQLException was thrown, even when no row matched.
                bResult = true
            } catch (e: SQLException) {
                logger.ee(e)
            }
        }

        return bResult
    }

    override fun getAllRelations(
        accountIdWIN: AccountIdWIN,
        followRelations: HashMap<String, FollowRelation>
    ) {
        logger.dd { "start" }

        // The caller's map is cleared first, so afterwards it holds only this account's rows, or
        // nothing when the query finds none.
        followRelations.clear()

        val startTime = System.currentTimeMillis()

        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val c = db.rawQuery(
                """
                    |SELECT user_full_acct, isFollowing, isFollowed, updated_at FROM fediverse_relation
                    |WHERE account_id=? AND account_instance_name=?
                    |""".trimMargin(),
                arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue)
            )

            c.use {
                c.moveToFirst()

                val count = c.count
                logger.ddWithElapsedTime("count=$count [{elapsed}ms]", startTime)

                // Each row is stored under its user_full_acct, and when two rows share one, the
                // later row in cursor order wins.
                for (i in 0 until count) {
                    val userFullAcct = c.getString(0)

                    // Constructor arguments follow the SELECT order isFollowing, isFollowed,
                    // updated_at at indexes 1, 2 and 3.
                    followRelations[userFullAcct] =
                        FollowRelation(c.getInt(1).bool(), c.getInt(2).bool(), c.getLong(3))

                    c.moveToNext()
                }
            }
        }

        logger.ddWithElapsedTime("done: ${followRelations.size} [{elapsed}ms]", startTime)
    }

    override fun getRelation(
        accountIdWIN: AccountIdWIN,
        userFullAcct: String
    ): FediverseRelation? {
        logger.dd { "start" }

        val startTime = System.currentTimeMillis()
        // Matches are collected in a list and only the first is returned, so the caller gets null
        // when no row fits all three filters.
        val result = arrayListOf<FediverseRelation>()

        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val c = db.rawQuery(
                """
                    |SELECT account_id, account_instance_name, user_full_acct,
                    |isFollowing, isFollowed, isBlocking,isBlocked, isShowBoost, created_at, updated_at
                    |FROM fediverse_relation
                    |WHERE account_id=? AND account_instance_name=? AND user_full_acct=?
                    |""".trimMargin(),
                arrayOf(accountIdWIN.accountId.rawValue, accountIdWIN.instanceName.rawValue, userFullAcct)
            )

            c.use {
                c.moveToFirst()

                val count = c.count
                logger.ddWithElapsedTime("count=$count [{elapsed}ms]", startTime)

                for (i in 0 until count) {
                    // Indexes 0 to 9 match the SELECT list order, including isShowBoost at 7 and
                    // the two timestamps at 8 and 9.
                    val item = FediverseRelation(
                        accountId = c.getString(0),
                        accountInstanceName = c.getString(1),
                        userFullAcct = c.getString(2),
                        isFollowing = c.getInt(3).bool(),
                        isFollowed = c.getInt(4).bool(),
                        isBlocking = c.getInt(5).bool(),
                        isBlocked = c.getInt(6).bool(),
                        isShowBoost = c.getInt(7).bool(),
                        createdAt = c.getLong(8),
                        updatedAt = c.getLong(9)
                    )

                    result.add(item)

                    c.moveToNext()
                }
            }
        }

        logger.ddWithElapsedTime("done: ${result.size} [{elapsed}ms]", startTime)

        return result.firstOrNull()
    }

    /**
     * Returns true only when execSQL did not throw. On SQLException it logs the exception and
     * returns false, so a caller looping over many relations can carry on.
     */
    private fun saveRelationIn(db: SQLiteDatabase, relation: FediverseRelation): Boolean {
        var result = false

        try {
            db.execSQL(
                """
                        INSERT OR REPLACE INTO fediverse_relation(account_id, account_instance_name, user_full_acct,
                                              isFollowing, isFollowed, isBlocking, isBlocked, isShowBoost, created_at, updated_at)
                                              VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                                              """.trimIndent(),
                arrayOf<Any>(
                    relation.accountId,
                    relation.accountInstanceName,
                    relation.userFullAcct,
                    relation.isFollowing.toInt(),
                    relation.isFollowed.toInt(),
                    relation.isBlocking.toInt(),
                    relation.isBlocked.toInt(),
                    relation.isShowBoost.toInt(),
                    relation.createdAt,
                    relation.updatedAt
                )
            )

            result = true
        } catch (e: SQLException) {
            MyLog.e(e)
        }

        return result
    }

    override fun saveRelation(relation: FediverseRelation): Boolean {
        // A null result from the transaction helper is reported as false, the same as a failed
        // insert.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            saveRelationIn(db, relation)
        } ?: false
    }

    override fun saveRelations(relations: List<FediverseRelation>) {
        // All relations are written in one helper call. saveRelationIn catches its own
        // SQLException, so a failing row is logged and the loop moves on to the next, and the
        // Boolean results are discarded.
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            for (relation in relations) {
                saveRelationIn(db, relation)
            }
        }
    }
}
