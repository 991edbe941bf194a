package com.fennoria.domain

import org.json.JSONObject

/**
 * One tab whose background fetch failed: the account, the tab's title, the error's message and
 * stack trace, and how long the attempt took. Kept in the event log as JSON.
 */
data class AutoUpdaterErrorResult(
    val accountIdWIN: AccountIdWIN,
    /**
     * The tab's title.
     */
    val target: String,
    val errorMessage: String,
    /**
     * The stack trace of the error.
     */
    val error: String,
    val elapsedTime: Long,
) {
    val elapsedMillis: Long
        get() = elapsedTime

    val stackTrace: String
        get() = error

    /**
     * The first line of the tab's title, cut to 20 characters for the log's one-line entries.
     */
    val shortTitle: String
        get() {
            val firstLine = target.lineSequence().firstOrNull()?.trim().orEmpty()
            return if (firstLine.length > SHORT_TITLE_MAX) firstLine.take(SHORT_TITLE_MAX - 1) + "…" else firstLine
        }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("accountId", accountIdWIN.accountId.rawValue)
            put("instanceName", accountIdWIN.instanceName.rawValue)
            put("target", target)
            put("errorMessage", errorMessage)
            put("error", error)
            put("elapsedTime", elapsedTime)
        }
    }

    companion object {
        private const val SHORT_TITLE_MAX = 20

        /**
         * Missing keys read as empty text, zero time and the default account.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): AutoUpdaterErrorResult {
            return AutoUpdaterErrorResult(
                accountIdWIN = AccountIdWIN(
                    AccountId(json.optString("accountId", AccountId.DEFAULT.rawValue)),
                    InstanceName(json.optString("instanceName", InstanceName.twitter.rawValue)),
                ),
                target = json.optString("target", ""),
                errorMessage = json.optString("errorMessage", ""),
                error = json.optString("error", ""),
                elapsedTime = json.optLong("elapsedTime", 0L),
            )
        }
    }
}
