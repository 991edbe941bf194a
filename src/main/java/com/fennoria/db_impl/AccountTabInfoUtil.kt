/*
 * Finds the tabid for an account and tab key in account_tab_info, and inserts a row when none
 * exists. Twitter accounts are stored with a NULL instance_name and other accounts with their
 * instance name, so the lookup and the insert must follow the same split. getTabIdOrCreate relies
 * on getTabId returning null for a missing row.
 */
package com.fennoria.db_impl

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.fennoria.db_util.SQLiteUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey

import jp.quasatro.util.MyLog

object AccountTabInfoUtil {
    fun getTabId(db: SQLiteDatabase?, accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId? {
        val tabId = if (accountIdWIN.instanceName.isTwitter) {
            SQLiteUtil.getLongVal(db!!,
                "SELECT tabid FROM account_tab_info WHERE account_id=? AND instance_name IS NULL AND tab_key=?",
                arrayOf(accountIdWIN.accountId.toString(), tabKey.value), -1)
        } else {
            SQLiteUtil.getLongVal(db!!,
                "SELECT tabid FROM account_tab_info WHERE account_id=? AND instance_name=? AND tab_key=?",
                arrayOf(
                    accountIdWIN.accountId.toString(),
                    accountIdWIN.instanceName.toString(),
                    tabKey.value
                ), -1)
        }
        MyLog.dd("[$accountIdWIN, $tabKey] -> $tabId")
        // A query with no matching row yields the -1 fallback, so the caller gets null rather than
        // TabId(-1).
        return if (tabId == -1L) {
            null
        } else {
            TabId(tabId)
        }
    }

    fun getTabIdOrCreate(db: SQLiteDatabase?, accountIdWIN: AccountIdWIN, tabKey: TabKey): TabId {
        var tabId = getTabId(db, accountIdWIN, tabKey)
        if (tabId == null) {
            // insert -----------------------------------------------------------
            val values = ContentValues()
            values.put("account_id", accountIdWIN.accountId.rawValue)
            values.put("tab_key", tabKey.value)
            values.put("unread_did", -1)
            // One timestamp is read so created_at and updated_at start out equal.
            System.currentTimeMillis().also {
                values.put("created_at", it)
                values.put("updated_at", it)
            }
            // Leaving instance_name unset for Twitter keeps it NULL, which is what the Twitter
            // query in getTabId matches.
            if (accountIdWIN.instanceName.isTwitter.not()) {
                values.put("instance_name", accountIdWIN.instanceName.rawValue)
            }
            val newRowId = db!!.insert("account_tab_info", null, values)
            tabId = TabId(newRowId)
        }
        return tabId
    }
}
