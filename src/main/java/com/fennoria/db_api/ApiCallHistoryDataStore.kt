package com.fennoria.db_api

/**
 * The api_call_history table.
 */
interface ApiCallHistoryDataStore {

    fun addRecord(info: ApiCallInfo)

    /**
     * Per-day counts for today and the days before it.
     */
    fun loadDailyStats(days: Int): List<PeriodicApiStat>

    fun loadRecent(count: Int): List<ApiCallInfo>
}
