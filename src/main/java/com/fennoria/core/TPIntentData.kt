/*
 * fromIntent is the only place shown that reads the extras; each field falls back to its
 * constructor default when its extra is missing, so a null intent and an intent without extras
 * give equal values. Absent ids read as -1 and absent strings as null. The extras are looked up by
 * plain string keys, so a sender must use exactly these spellings for a value to arrive.
 */
package com.fennoria.core

import android.content.Intent
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TabId

/**
 * What the main activity was started for, read from its intent's extras: the deck to build, the
 * account, and the target (user, list, search text, status, tabs) the deck is about.
 */
class TPIntentData(
    val deckType: DeckType = DeckType.HOME,
    /**
     * The account the intent names; the default account when it names none.
     */
    val accountIdWINFromIntent: AccountIdWIN = AccountIdWIN.DEFAULT,
    val targetData: String? = null,
    val targetUserId: String? = null,
    val targetUserScreenNameWIN: ScreenNameWIN? = null,
    val targetListId: Long = -1L,
    val targetListName: String? = null,
    val targetTabIds: Array<TabId>? = null,
    val searchTargetStatusIdLong: Long = -1L,
    val searchTargetStatusIdString: String? = null,
    val serializedPaneInfoJson: String? = null,
    val showQuotedTweetsTab: Boolean = false,
    val browseUrl: String? = null,
) {
    /**
     * type, serializedPaneInfoJson1 and getSearchTargetStatusId only hand back constructor values
     * under other names and hold no state of their own.
     */
    val type: DeckType
        get() = deckType

    val serializedPaneInfoJson1: String?
        get() = serializedPaneInfoJson

    fun getSearchTargetStatusId(): Long = searchTargetStatusIdLong

    companion object {
        fun fromIntent(intent: Intent?): TPIntentData {
            if (intent == null) {
                return TPIntentData()
            }
            // An int that matches no entry's rawValue gives HOME, the same as a missing extra.
            val deckType = intent.getIntExtra("FENNORIA_TYPE", DeckType.HOME.rawValue).let { raw ->
                DeckType.entries.firstOrNull { it.rawValue == raw } ?: DeckType.HOME
            }
            // The extra is read untyped and turned to text, so a Long extra 42 and a String extra
            // "42" both give AccountId("42").
            val accountId = intent.extras?.get("ACCOUNT_ID")?.toString()?.let { AccountId(it) } ?: AccountId.DEFAULT
            // TAB_INSTANCE_NAME wins over INSTANCE_NAME; with neither, the account is bound to
            // InstanceName.twitter when the result is built below.
            val tabInstanceName = intent.getStringExtra("TAB_INSTANCE_NAME") ?: intent.getStringExtra("INSTANCE_NAME")
            val userScreenName = intent.getStringExtra("USER_SCREEN_NAME")
            val userInstanceName = intent.getStringExtra("USER_INSTANCE_NAME")
            // Each TAB_IDS entry that does not parse as a Long is dropped, so ["3", "x"] gives the
            // single TabId(3); a missing array stays null, not empty.
            return TPIntentData(
                deckType = deckType,
                accountIdWINFromIntent = accountId.withInstance(tabInstanceName?.let { InstanceName(it) } ?: InstanceName.twitter),
                targetData = intent.getStringExtra("TARGET_DATA"),
                targetUserId = intent.extras?.get("USER_ID")?.toString(),
                targetUserScreenNameWIN = if (userScreenName != null && userInstanceName != null) {
                    // Built only when both the screen name and the user's instance extras are
                    // present; either one alone leaves the target null.
                    ScreenNameWIN.of(userScreenName, userInstanceName)
                } else null,
                targetListId = intent.getLongExtra("TARGET_LIST_ID", -1L),
                targetListName = intent.getStringExtra("LIST_NAME"),
                targetTabIds = intent.getStringArrayExtra("TAB_IDS")?.mapNotNull { it.toLongOrNull()?.let { id -> TabId(id) } }
                    ?.toTypedArray(),
                searchTargetStatusIdLong = intent.getLongExtra("SEARCH_TARGET_STATUS_ID_LONG", -1L),
                searchTargetStatusIdString = intent.getStringExtra("SEARCH_TARGET_STATUS_ID_STRING"),
                serializedPaneInfoJson = intent.getStringExtra("PANE_INFO_JSON"),
                showQuotedTweetsTab = intent.getBooleanExtra("SHOW_QUOTED_TWEETS_TAB", false),
                browseUrl = intent.getStringExtra("BROWSE_URL"),
            )
        }
    }
}
