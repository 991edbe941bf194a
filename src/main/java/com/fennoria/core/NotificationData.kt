/*
 * Holds, per account, the time the reply top status was last loaded; load() reads it from shared
 * preferences and saveReplyTopData() writes it back. of() creates one instance per account and
 * reuses it afterwards.
 */
package com.fennoria.core

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import java.util.HashMap
import jp.quasatro.util.MyLogger

class NotificationData(
    private val accountIdWIN: AccountIdWIN,
    private val logger: MyLogger
) {
    companion object {
        private val map: HashMap<AccountIdWIN, NotificationData> by lazy { HashMap() }
        fun of(accountIdWIN: AccountIdWIN, logger: MyLogger): NotificationData{
            // Later calls for the same account return the cached instance, and their logger
            // argument is not used.
            return map[accountIdWIN] ?: run {
                NotificationData(accountIdWIN, logger).also {
                    map[accountIdWIN] = it
                }
            }
        }
    }

    var replyTopStatusLoadedTime = 0L

    fun load() {
        replyTopStatusLoadedTime = PrefUtil.sharedPreferences.getLong("ReplyTopStatusLoadedTime", 0L)
        logger.dd { "loaded: replyTopStatusLoadedTime[$replyTopStatusLoadedTime]" }
    }

    fun saveReplyTopData() {
        val editor = PrefUtil.sharedPreferences.edit()
        editor.putLong("ReplyTopStatusLoadedTime", replyTopStatusLoadedTime)
        logger.dd { "saved: replyTopStatusLoadedTime[$replyTopStatusLoadedTime]" }
        editor.apply()
    }
}
