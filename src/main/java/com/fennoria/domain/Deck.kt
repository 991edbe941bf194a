/*
 * The tabs (panes) of one account's main screen, in display order. save stores them as a JSON
 * array of each pane's JSON text under the account's key, where the deck loader reads them back.
 */
package com.fennoria.domain

import com.fennoria.common.util.PrefUtil
import org.json.JSONArray

class Deck(val value: MutableList<PaneInfo> = mutableListOf()) {

    val size: Int
        get() = value.size

    fun add(paneInfo: PaneInfo) {
        value.add(paneInfo)
    }

    /**
     * Replaces the other deck's panes with this deck's.
     */
    fun copyTo(deck: Deck) {
        deck.value.clear()
        deck.value.addAll(value)
    }

    /**
     * The index of the pane shown at startup, or -1 when none is marked.
     */
    @get:JvmName("startupPaneIndexValue")
    val startupPaneIndex: Int
        get() = value.indexOfFirst { it.isStartupPane }

    fun getStartupPaneIndex(): Int = startupPaneIndex

    fun save(accountIdWIN: AccountIdWIN) {
        val json = JSONArray()
        value.forEach { json.put(it.toJsonText()) }
        PrefUtil.getSharedPreferences().edit()
            .putString(prefKey(accountIdWIN), json.toString())
            .apply()
    }

    companion object {
        fun prefKey(accountIdWIN: AccountIdWIN): String = "Deck_$accountIdWIN"
    }
}
