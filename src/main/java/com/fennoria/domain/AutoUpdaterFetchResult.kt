package com.fennoria.domain

import org.json.JSONObject

/**
 * What one background fetch of one tab brought: how many posts were added, how many of them are
 * worth a notification, the rate limit left, and the time each step took (ms). It is kept as JSON
 * (unread notifications, event logs), see toJson/fromJson.
 */
data class AutoUpdaterFetchResult(
    val accountIdWIN: AccountIdWIN,
    /**
     * The tab's title.
     */
    val title: String,
    val tabId: TabId,
    val insertedCount: Int,
    val notifiableTweetsCount: Int,
    val rateLimit: String,
    val preloadTime: Long = 0L,
    val fetchTime: Long = 0L,
    val mergeTime: Long = 0L,
    val waitTime: Long = 0L,
    val saveTabRecordsTime: Long = 0L,
    val saveRawDataTime: Long = 0L,
    val elapsedTime: Long = 0L,
    /**
     * When the fetch began (epoch ms).
     */
    val fetchStartedAt: Long = 0L,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("accountId", accountIdWIN.accountId.rawValue)
            put("instanceName", accountIdWIN.instanceName.rawValue)
            put("title", title)
            put("tabId", tabId.value)
            put("insertedCount", insertedCount)
            put("notifiableTweetsCount", notifiableTweetsCount)
            put("rateLimit", rateLimit)
            put("preloadTime", preloadTime)
            put("fetchTime", fetchTime)
            put("mergeTime", mergeTime)
            put("waitTime", waitTime)
            put("saveTabRecordsTime", saveTabRecordsTime)
            put("saveRawDataTime", saveRawDataTime)
            put("elapsedTime", elapsedTime)
            put("fetchStartedAt", fetchStartedAt)
        }
    }

    companion object {
        /**
         * Missing values (JSON of an older version) read as empty/0; a missing instance as Twitter.
         */
        fun fromJson(json: JSONObject): AutoUpdaterFetchResult {
            return AutoUpdaterFetchResult(
                accountIdWIN = AccountIdWIN(
                    AccountId(json.optString("accountId", AccountId.DEFAULT.rawValue)),
                    InstanceName(json.optString("instanceName", InstanceName.twitter.rawValue)),
                ),
                title = json.optString("title", ""),
                tabId = TabId(json.optLong("tabId", -1L)),
                insertedCount = json.optInt("insertedCount", 0),
                notifiableTweetsCount = json.optInt("notifiableTweetsCount", 0),
                rateLimit = json.optString("rateLimit", ""),
                preloadTime = json.optLong("preloadTime", 0L),
                fetchTime = json.optLong("fetchTime", 0L),
                mergeTime = json.optLong("mergeTime", 0L),
                waitTime = json.optLong("waitTime", 0L),
                saveTabRecordsTime = json.optLong("saveTabRecordsTime", 0L),
                saveRawDataTime = json.optLong("saveRawDataTime", 0L),
                elapsedTime = json.optLong("elapsedTime", 0L),
                fetchStartedAt = json.optLong("fetchStartedAt", 0L),
            )
        }
    }
}
