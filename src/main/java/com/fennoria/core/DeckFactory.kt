package com.fennoria.core

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.json.JSONException

/**
 * Reads the deck (the tabs of one account's main screen) that Deck.save stores as a JSON array of
 * pane JSON texts under "Deck_<accountIdWIN>", gives each service its default deck when none is
 * saved, and narrows a deck to the tabs an edition can show.
 */
class DeckFactory(private val logger: MyLogger) {

    /**
     * The saved deck of the account; empty when nothing is saved or the saved text is unreadable
     * (the panes read before a broken element are kept).
     */
    fun load(accountIdWIN: AccountIdWIN): Deck {
        val deck = Deck()
        val jsonText = PrefUtil.getSharedPreferences().getString(Deck.prefKey(accountIdWIN), null)
            ?: return deck
        try {
            val array = JSONArray(jsonText)
            for (i in 0 until array.length()) {
                deck.add(PaneInfoImpl.fromJson(array.getString(i)))
            }
        } catch (e: JSONException) {
            logger.ee(e)
        }
        logger.dd { "loaded deck[$accountIdWIN]: ${deck.size} tabs" }
        return deck
    }

    /**
     * The saved deck, or the service's default deck when the account has no tabs saved.
     */
    fun loadOrDefaultDeck(accountIdWIN: AccountIdWIN, serviceType: ServiceType): Deck {
        val deck = load(accountIdWIN)
        if (deck.size > 0) {
            return deck
        }
        logger.dd { "no deck saved for [$accountIdWIN], default deck of $serviceType" }
        return createDefaultDeck(serviceType)
    }

    fun createDefaultDeck(serviceType: ServiceType): Deck {
        val deck = Deck()
        defaultPaneTypes(serviceType).forEach { deck.add(PaneInfoImpl(it)) }
        // The home timeline is the startup tab
        deck.value.firstOrNull { it.type.isHomeTimeline }?.isStartupPane = true
        return deck
    }

    /**
     * Light edition: Twitter tabs that the Light API access serves.
     */
    fun filterLightEditionAvailableTabs(deck: Deck) {
        filter(deck) { it.type in LIGHT_EDITION_TYPES }
    }

    /**
     * Research edition: the search and lookup tabs of Twitter.
     */
    fun filterSearchEditionAvailableTabs(deck: Deck) {
        filter(deck) { it.type in SEARCH_EDITION_TYPES }
    }

    /**
     * タイッツー edition: タイッツー tabs only.
     */
    fun filterTaiPaneAvailableTabs(deck: Deck) {
        filter(deck) { it.type.serviceType == ServiceType.Taittsuu }
    }

    /**
     * ぞーぺん edition: Mastodon, Misskey and Bluesky tabs.
     */
    fun filterZonePaneAvailableTabs(deck: Deck) {
        filter(deck) {
            when (it.type.serviceType) {
                ServiceType.Mastodon, ServiceType.Misskey, ServiceType.Bluesky -> true
                else -> false
            }
        }
    }

    private fun filter(deck: Deck, available: (PaneInfo) -> Boolean) {
        val before = deck.size
        deck.value.retainAll(available)
        logger.dd { "filtered deck: $before -> ${deck.size}" }
    }

    companion object {
        private val LIGHT_EDITION_TYPES = setOf(
            PaneType.TW2_HOME_TIMELINE,
            PaneType.TW2_PROFILE,
        )

        private val SEARCH_EDITION_TYPES = setOf(
            PaneType.TW_SEARCH_EDITION_HOME,
            PaneType.TW_SEARCH,
            PaneType.TW_SEARCH_USER,
            PaneType.TW_TREND,
            PaneType.TW_PROFILE,
            PaneType.TW_USER_TWEET,
            PaneType.TW_CONVERSATION,
        )

        fun defaultPaneTypes(serviceType: ServiceType): List<PaneType> = when (serviceType) {
            ServiceType.Twitter -> listOf(
                PaneType.TW_TREND,
                PaneType.TW_SEARCH,
                PaneType.TW_PROFILE,
                PaneType.TW_HOME_TIMELINE,
                PaneType.TW_REPLY,
                PaneType.TW_USER_TWEET,
                PaneType.TW_LIKE,
                PaneType.TW_LISTS,
                PaneType.TW_RT_OF_ME,
                PaneType.TW_QUOTED_TWEETS_OF_USER,
            )
            ServiceType.Mastodon -> listOf(
                PaneType.MST_TREND,
                PaneType.MST_SEARCH,
                PaneType.MST_PROFILE,
                PaneType.MST_HOME_TIMELINE,
                PaneType.MST_NOTIFICATIONS,
                PaneType.MST_USER_TOOTS,
                PaneType.MST_FAVORITE,
                PaneType.MST_LISTS,
                PaneType.MST_LOCAL_TIMELINE,
                PaneType.MST_PUBLIC_TIMELINE,
            )
            ServiceType.Misskey -> listOf(
                PaneType.MKY_TREND,
                PaneType.MKY_SEARCH,
                PaneType.MKY_PROFILE,
                PaneType.MKY_HOME_TIMELINE,
                PaneType.MKY_NOTIFICATIONS,
                PaneType.MKY_USER_NOTES,
                PaneType.MKY_FAVORITE,
                PaneType.MKY_LISTS,
                PaneType.MKY_LOCAL_TIMELINE,
                PaneType.MKY_GLOBAL_TIMELINE,
            )
            ServiceType.Bluesky -> listOf(
                PaneType.BS_PROFILE,
                PaneType.BS_HOME_TIMELINE,
                PaneType.BS_NOTIFICATIONS,
                PaneType.BS_USER_POSTS,
                PaneType.BS_LIKE,
                PaneType.BS_LISTS,
                PaneType.BS_FEEDS,
            )
            ServiceType.Taittsuu -> listOf(
                PaneType.TAI_TREND,
                PaneType.TAI_PROFILE,
                PaneType.TAI_HOME_TIMELINE,
                PaneType.TAI_NOTIFICATIONS,
                PaneType.TAI_REPLY,
                PaneType.TAI_PUBLIC_TIMELINE,
            )
        }

        /**
         * Puts a bookmark tab right after the first Twitter like tab, for the same account, or at
         * the end when the deck has no like tab. A deck that has a bookmark tab already is left as
         * it is.
         */
        @JvmStatic
        fun addBookmarkTabAfterLikeTab(deck: Deck) {
            if (deck.value.any { it.type == PaneType.TW_BOOKMARK }) {
                return
            }
            val bookmark = PaneInfoImpl(PaneType.TW_BOOKMARK)
            val likeIndex = deck.value.indexOfFirst { it.type == PaneType.TW_LIKE }
            if (likeIndex < 0) {
                deck.add(bookmark)
            } else {
                bookmark.accountId = deck.value[likeIndex].accountId
                deck.value.add(likeIndex + 1, bookmark)
            }
        }
    }
}
