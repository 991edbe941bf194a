/*
 * Stores API call records in api_call_history and reads them back, either as the newest rows or as
 * counts summed per day. Each row's id is treated as a millisecond time. Daily stats group rows
 * into days that start at midnight GMT+09:00. They map each method name to a TwitterAPIType
 * through the injected ServiceFunctionProvider and add up the counts per type.
 */
package com.fennoria.db_impl

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.fennoria.db_api.ApiCallHistoryDataStore
import com.fennoria.db_api.ApiCallInfo
import com.fennoria.db_api.PeriodicApiStat
import com.fennoria.db_api.model.TwitterAPIType
import com.fennoria.domain.ServiceType
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_core.util.TPDateTimeUtil

import java.util.Date
import java.util.EnumMap

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class ApiCallHistoryDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : ApiCallHistoryDataStore, KoinComponent {
    private val serviceFunctionProvider: ServiceFunctionProvider by inject { parametersOf(logger) }

    override fun addRecord(info: ApiCallInfo) {
        logger.dd { "add record[$info" }
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db -> insert(db, info) }
    }

    private fun insert(db: SQLiteDatabase, info: ApiCallInfo) {
        try {
            // INSERT OR REPLACE means a record whose id already exists overwrites the old row
            // instead of failing.
            db.execSQL(
                "INSERT OR REPLACE INTO api_call_history(id, service_name, api_method_name, elapsed_time, count) VALUES(?, ?, ?, ?, ?)",
                arrayOf<Any>(info.id, info.serviceType.name, info.apiMethodName, info.elapsedTime, info.count)
            )
        } catch (e: SQLException) {
            logger.e(e)
        }
    }

    override fun loadDailyStats(days: Int): List<PeriodicApiStat> {
        logger.dd { "start" }
        val startAt = System.currentTimeMillis()
        val stats = ArrayList<PeriodicApiStat>()
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            val unit = 24 * 60 * 60 * 1000L // 1日単位とする
            val gmt09: Long = 9 * 60 * 60 * 1000 // GMT+09:00
            val currentTimeMillis = System.currentTimeMillis()
            // Example: at 15:00 UTC, adding nine hours gives 00:00 of the next day, truncating
            // keeps that midnight, and subtracting nine hours gives 15:00 UTC, which is local
            // 0:00.
            val todayTimeMillis = (currentTimeMillis + gmt09) / unit * unit - gmt09
            logger.dd { "現在時刻 => " + TPDateTimeUtil.formatDateTimeText(context, Date(currentTimeMillis)) }
            logger.dd { "今日の0:00 => " + TPDateTimeUtil.formatDateTimeText(context, Date(todayTimeMillis)) }
            // The window is today plus the given number of whole days before it; days = 7 starts
            // at local midnight seven days ago, and days = 0 keeps only today.
            val fromDidText = todayTimeMillis - 86400 * days * 1000L
            db.rawQuery(
                "SELECT id, api_method_name, count FROM api_call_history WHERE id >= ? ORDER BY id DESC",
                arrayOf(fromDidText.toString())
            ).use { cursor ->
                cursor.moveToFirst()
                val max = cursor.count
                val tempMap = HashMap<Long, PeriodicApiStat>()
                for (i in 0 until max) {
                    var did = cursor.getLong(0)
                    val apiMethodName = cursor.getString(1)
                    // Negative stored counts are treated as 0, so they cannot lower a day's total.
                    val count = cursor.getInt(2).coerceAtLeast(0)
                    // Uses the same midnight rounding as todayTimeMillis, so each row falls into
                    // the bucket of its local GMT+09:00 day.
                    val statDid = (did + gmt09) / unit * unit - gmt09
                    val pstat = tempMap[statDid] ?: PeriodicApiStat(
                        statDid,
                        EnumMap<TwitterAPIType, Int>(TwitterAPIType::class.java)
                    ).also { tempMap[statDid] = it }

                    // Unmapped method names are skipped, but their day bucket already exists, so
                    // such a day can appear with no counts.
                    var apiType = serviceFunctionProvider.getTwitterApiType(apiMethodName!!)
                    if (apiType == null) {
                        cursor.moveToNext()
                        continue
                    }

                    when (apiType) {
                        TwitterAPIType.V1ReadTweet ->
                            apiType = TwitterAPIType.V1ReadTweets // v1.1 timelines とまとめる
                        else -> {}
                    }

                    // Adds to any count already gathered for this type on the same day; the cast
                    // gives write access to the EnumMap created above.
                    val keyCount = pstat.apiTypeCounts[apiType] ?: 0
                    (pstat.apiTypeCounts as EnumMap<TwitterAPIType, Int>)[apiType] = keyCount + count
                    cursor.moveToNext()
                }

                // StatsをArrayListに追加
                for (pstat in tempMap.values) {
                    // Buckets come out in HashMap order, so the list is not sorted by day, even
                    // though rows were read newest first.
                    stats.add(pstat)
                }
            }
        }
        logger.ddWithElapsedTime("done [" + stats.size + ", [{elapsed}ms]", startAt)
        return stats
    }

    override fun loadRecent(count: Int): List<ApiCallInfo> {
        logger.dd { "start" }
        val startAt = System.currentTimeMillis()
        val infoList = ArrayList<ApiCallInfo>()
        // Rows are read newest id first, and the LIMIT caps the list at count entries.
        MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.rawQuery(
                "SELECT id, service_name, api_method_name, elapsed_time, count FROM api_call_history " +
                    "ORDER BY id DESC LIMIT $count ",
                arrayOf()
            ).use { cursor ->
                cursor.moveToFirst()
                val max = cursor.count
                for (i in 0 until max) {
                    val did = cursor.getLong(0)
                    // A service name that ServiceType.fromString cannot match falls back to
                    // Twitter, so every row still yields an ApiCallInfo.
                    val serviceName = ServiceType.fromString(cursor.getString(1)) ?: ServiceType.Twitter
                    val apiMethodName = cursor.getString(2)
                    val elapsedTime = cursor.getLong(3)
                    val got = cursor.getInt(4)
                    infoList.add(ApiCallInfo(did, serviceName, apiMethodName, elapsedTime, got))
                    cursor.moveToNext()
                }
            }
        }
        logger.ddWithElapsedTime("done [" + infoList.size + "], [{elapsed}ms]", startAt)
        return infoList
    }
}
