package com.fennoria.domain

import android.content.SharedPreferences

/**
 * The target tab of a "jump to tab" button, one per account (the tab's id), kept in the
 * preferences under "BottomToolbarJumpToTab{number}_{account id}".
 */
class BottomToolbarJumpToButton(private val number: Int) {

    private val jumpToTabIds = HashMap<AccountId, TabId>()

    fun getJumpToTabId(accountId: AccountId): TabId? = jumpToTabIds[accountId]

    fun setJumpToTabId(accountId: AccountId, tabId: TabId) {
        jumpToTabIds[accountId] = tabId
    }

    fun load(pref: SharedPreferences) {
        jumpToTabIds.clear()
        val prefix = keyPrefix()
        for ((key, value) in pref.all) {
            if (!key.startsWith(prefix)) continue
            val tabId = (value as? String)?.toLongOrNull() ?: continue
            jumpToTabIds[AccountId(key.substring(prefix.length))] = TabId(tabId)
        }
    }

    fun save(editor: SharedPreferences.Editor) {
        for ((accountId, tabId) in jumpToTabIds) {
            editor.putString(keyPrefix() + accountId.rawValue, tabId.value.toString())
        }
    }

    private fun keyPrefix() = "BottomToolbarJumpToTab${number}_"
}
